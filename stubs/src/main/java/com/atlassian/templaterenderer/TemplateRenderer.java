/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.templaterenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public interface TemplateRenderer {
    /** Renders the template at this plugin resource path with the context into the writer. */
    void render(String templateName, Map<String, Object> context, Writer writer) throws IOException;
}
