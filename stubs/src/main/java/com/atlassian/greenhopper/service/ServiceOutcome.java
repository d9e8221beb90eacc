/* Stand-in for the host's API (no registry serves it): only what the plugin calls. */
package com.atlassian.greenhopper.service;

import java.util.List;
import java.util.function.Function;

/** A value, or the errors that kept a service from producing it. */
public record ServiceOutcome<T>(T value, List<String> errors) {
    public <R> R fold(Function<? super List<String>, ? extends R> onErrors, Function<? super T, ? extends R> onValue) {
        return errors.isEmpty() ? onValue.apply(value) : onErrors.apply(errors);
    }
}
