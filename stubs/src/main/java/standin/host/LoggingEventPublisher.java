/* Stand-in for the host's event bus and analytics: logs each event and keeps it in an event log. */
package standin.host;

import com.atlassian.analytics.api.annotations.EventName;
import com.atlassian.event.api.EventPublisher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LoggingEventPublisher implements EventPublisher {
    private static final Logger LOG = LoggerFactory.getLogger(LoggingEventPublisher.class);

    private final List<Object> published = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        final EventName name = event.getClass().getAnnotation(EventName.class);
        LOG.info("Event {}: {}", name == null ? event.getClass().getName() : name.value(), event);
        published.add(event);
    }

    /** Every event published so far, oldest first. */
    public List<Object> published() {
        return List.copyOf(published);
    }
}
