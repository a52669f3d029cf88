/*
 * Publishes two static JavaFX properties that one daemon thread refreshes every 5 s: whether any
 * power source is discharging, and how many seconds ago the mouse pointer last moved. start
 * launches that thread once, and later calls return at once. Each reading has its own try, so a
 * failing battery read still lets the idle time update. A failed read leaves that property at its
 * last value.
 */
package com.selmero.client.util;

import com.selmero.common.util.Utils;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleLongProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Samples, on a daemon thread, whether the machine runs on battery and how long the pointer has
 * not moved.
 */
public class SystemHealthMonitor {
    private static final Logger logger = LoggerFactory.getLogger(SystemHealthMonitor.class);
    private static final long SAMPLE_MS = 5000;

    public static final BooleanProperty onBattery = new SimpleBooleanProperty();
    public static final LongProperty idleSeconds = new SimpleLongProperty();

    /**
     * Guarded by start's class lock and never reset, so the monitor starts only once per JVM.
     */
    private static Thread thread;

    public static synchronized void start() {
        if (thread != null) {
            return;
        }
        thread = new Thread(SystemHealthMonitor::sampleLoop, "SystemHealthMonitor");
        thread.setDaemon(true);
        thread.start();
    }

    private static void sampleLoop() {
        oshi.SystemInfo systemInfo = new oshi.SystemInfo();
        Point lastPoint = null;
        long lastMove = System.currentTimeMillis();
        while (true) {
            try {
                // A machine with no power sources counts as not on battery.
                onBattery.set(systemInfo.getHardware().getPowerSources().stream().anyMatch(ps -> ps.isDischarging()));
            } catch (Exception | LinkageError e) {
                logger.debug("Can't read power sources", e);
            }
            try {
                PointerInfo pointer = MouseInfo.getPointerInfo();
                Point point = pointer == null ? null : pointer.getLocation();
                long now = System.currentTimeMillis();
                // A null point, as on a system without a pointer, counts as a move on each sample,
                // so idle time stays 0 there.
                if (point == null || !point.equals(lastPoint)) {
                    lastPoint = point;
                    lastMove = now;
                }
                // Example: with the last move at 10000 ms and now at 73000 ms, idle is 63 s.
                idleSeconds.set((now - lastMove) / 1000);
            } catch (Exception e) {
                logger.debug("Can't read pointer", e);
            }
            Utils.sleep(SAMPLE_MS);
        }
    }
}
