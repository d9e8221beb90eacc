/* Stand-in for SAL's i18n resolver: the texts of the plugin's i18n resource, formatted with MessageFormat. */
package standin.host;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.message.Message;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Properties;

public final class StandInI18nResolver implements I18nResolver {
    private final Properties texts;

    public StandInI18nResolver(Properties texts) {
        this.texts = texts;
    }

    /** An unknown key reads as the key itself. */
    @Override
    public String getText(String key) {
        return texts.getProperty(key, key);
    }

    @Override
    public String getText(String key, Serializable... arguments) {
        return MessageFormat.format(getText(key), (Object[]) arguments);
    }

    @Override
    public String getText(Message message) {
        return getText(message.getKey(), message.getArguments());
    }
}
