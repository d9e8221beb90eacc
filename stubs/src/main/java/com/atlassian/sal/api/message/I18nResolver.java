/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key);

    /** The text of key with {0}, {1}, ... replaced by the arguments. */
    String getText(String key, Serializable... arguments);

    String getText(Message message);
}
