/*
 * Mirrors another double value, but applies each change only after a fixed delay.
 * withNoDelayOnNext makes the next change apply at once.
 */
package com.selmero.client.ui;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableDoubleValue;

public class DoubleDelayer extends SimpleDoubleProperty {

    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    final ObservableDoubleValue src;

    boolean noDelayOnNext = false;

    public DoubleDelayer(ObservableDoubleValue src, long delay) {
        super(src.get());
        this.src = src;

        // Every change schedules its own update and changes are not merged, so rapid changes all
        // arrive in order, each after the delay. The no-delay flag is cleared after a single use.
        src.addListener((observable, oldValue, newValue) -> {
            scheduler.schedule(() -> set(newValue.doubleValue()), noDelayOnNext ? 0 : delay, TimeUnit.MILLISECONDS);
            noDelayOnNext = false;
        });
    }

    public DoubleDelayer withNoDelayOnNext() {
        noDelayOnNext = true;
        return this;
    }

    /**
     * Demo: with a 1000 ms delay, values 1 and 2 print about one second after each set.
     */
    public static void main_(String[] args) throws Exception {
        SimpleDoubleProperty p = new SimpleDoubleProperty();
        DoubleDelayer delayer = new DoubleDelayer(p, 1000);
        delayer.addListener((ChangeListener<? super Number>) (observable, oldValue, newValue) ->
                System.out.println("Delay: " + newValue));
        System.out.println("1");
        p.set(1);
        Thread.sleep(300);
        System.out.println("2");
        p.set(2);
        Thread.sleep(2000);
    }
}
