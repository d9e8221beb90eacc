/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

/** An i18n key with its arguments. */
public interface Message extends Serializable {
    String getKey();

    Serializable[] getArguments();
}
