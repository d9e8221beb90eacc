/* Stand-in for the host's template renderer: Velocity templates from the plugin's class path. */
package standin.host;

import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.app.event.implement.EscapeHtmlReference;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

final class VelocityTemplateRenderer implements TemplateRenderer {
    private final VelocityEngine engine;

    VelocityTemplateRenderer() {
        final Properties properties = new Properties();
        properties.setProperty("resource.loaders", "class");
        properties.setProperty("resource.loader.class.class", ClasspathResourceLoader.class.getName());
        // Like the host's renderer, values are HTML-escaped as they are written into the page.
        properties.setProperty("event_handler.reference_insertion.class", EscapeHtmlReference.class.getName());
        engine = new VelocityEngine(properties);
        engine.init();
    }

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) {
        engine.getTemplate(templateName, StandardCharsets.UTF_8.name()).merge(new VelocityContext(new HashMap<>(context)), writer);
    }
}
