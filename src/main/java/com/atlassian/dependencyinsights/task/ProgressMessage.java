package com.atlassian.dependencyinsights.task;

import com.atlassian.sal.api.message.Message;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/**
 * Serializable i18n message reference for UI progress.
 *
 * @param key the i18n key identifying the message template
 * @param args the serializable message arguments
 */
public record ProgressMessage(String key, List<Serializable> args) implements Message {

    private static final long serialVersionUID = 1L;

    public ProgressMessage {
        Objects.requireNonNull(key);
        // Copies the arguments into an immutable list; List.copyOf rejects null elements.
        args = List.copyOf(args);
    }

    public static ProgressMessage of(String key, Serializable... args) {
        return new ProgressMessage(key, List.of(args));
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public Serializable[] getArguments() {
        // Returns a new array on every call, so callers cannot change the stored arguments.
        return args.toArray(Serializable[]::new);
    }
}
