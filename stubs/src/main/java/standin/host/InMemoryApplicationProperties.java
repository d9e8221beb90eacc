/* Stand-in for Jira's application properties: kept in memory for the life of the host. */
package standin.host;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class InMemoryApplicationProperties implements ApplicationProperties {
    private final Map<String, String> properties = new ConcurrentHashMap<>();

    @Override
    public String getString(String key) {
        return properties.get(key);
    }

    @Override
    public void setString(String key, String value) {
        properties.put(key, value);
    }
}
