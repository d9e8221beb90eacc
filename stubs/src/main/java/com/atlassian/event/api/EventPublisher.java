/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.event.api;

public interface EventPublisher {
    void publish(Object event);
}
