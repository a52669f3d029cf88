package com.selmero.common.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Listeners held weakly: a listener that nothing else keeps is dropped, so its owner keeps it in a
 * field for as long as it wants the calls.
 */
public class WeakListeners<T> {
    private final List<WeakReference<T>> refs = new ArrayList<>();

    public synchronized void addWeak(T listener) {
        refs.add(new WeakReference<>(listener));
    }

    public void forEach(Consumer<T> action) {
        List<T> alive = new ArrayList<>();
        synchronized (this) {
            refs.removeIf(r -> r.get() == null);
            refs.forEach(r -> {
                T l = r.get();
                if (l != null) alive.add(l);
            });
        }
        alive.forEach(action);
    }
}
