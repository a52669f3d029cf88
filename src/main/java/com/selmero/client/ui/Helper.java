/*
 * Wraps an ObservableValue so that listeners registered here are called on the JavaFX application
 * thread. Each listener gets a wrapper that is registered on the delegate. The wrapper caches the
 * delegate's latest value in a volatile field and posts the real callback with Platform.runLater,
 * passing this wrapper as the source. Two maps from listener to wrapper make removal and
 * re-registration possible. getValue returns the cache while any listener is registered.
 */
package com.selmero.client.ui;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class Helper<T> implements ObservableValue<T> {
    private ObservableValue<T> delegate;

    /**
     * Volatile so the JavaFX thread sees values written on whatever thread the delegate fires on.
     */
    private volatile T value;

    // wrappers registered on the delegate, keyed by the listener they forward to
    private final Map<InvalidationListener, InvalidationListener> invalidationWrappers = new HashMap<>();
    private final Map<ChangeListener<? super T>, ChangeListener<T>> changeWrappers = new HashMap<>();

    public Helper(ObservableValue<T> delegate) {
        this.delegate = delegate;
        value = delegate.getValue();
    }


    @Override
    public void addListener(InvalidationListener listener) {
        // Reading the delegate here also makes a lazily evaluated delegate valid again, so it can
        // report its next invalidation.
        InvalidationListener wrapper = observable -> {
            value = delegate.getValue();
            Platform.runLater(() -> listener.invalidated(this));
        };
        // One wrapper per listener; adding the same listener twice replaces the earlier wrapper on
        // the delegate too.
        InvalidationListener old = invalidationWrappers.put(listener, wrapper);
        if (old != null) {
            delegate.removeListener(old);
        }
        // The cache is refreshed before registering, so getValue is current even before the first
        // event.
        value = delegate.getValue();
        delegate.addListener(wrapper);
    }

    @Override
    public void addListener(ChangeListener<? super T> listener) {
        // The old and new values are captured when the change happens, so the posted call reports
        // them even if the delegate has moved on by then.
        ChangeListener<T> wrapper = (observable, oldValue, newValue) -> {
            value = newValue;
            Platform.runLater(() -> listener.changed(this, oldValue, newValue));
        };
        ChangeListener<T> old = changeWrappers.put(listener, wrapper);
        if (old != null) {
            delegate.removeListener(old);
        }
        value = delegate.getValue();
        delegate.addListener(wrapper);
    }

    @Override
    public void removeListener(InvalidationListener listener) {
        // Removing a listener that was never added, or was already removed, does nothing.
        InvalidationListener wrapper = invalidationWrappers.remove(listener);
        if (wrapper != null) {
            delegate.removeListener(wrapper);
        }
    }

    @Override
    public void removeListener(ChangeListener<? super T> listener) {
        ChangeListener<T> wrapper = changeWrappers.remove(listener);
        if (wrapper != null) {
            delegate.removeListener(wrapper);
        }
    }

    @Override
    public T getValue() {
        // Without listeners no wrapper refreshes the cache, so the delegate is read directly.
        return invalidationWrappers.isEmpty() && changeWrappers.isEmpty() ? delegate.getValue() : value;
    }
}
