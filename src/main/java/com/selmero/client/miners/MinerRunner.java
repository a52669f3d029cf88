/*
 * Supervises one miner process per descriptor. start enables and launches, stop disables and
 * kills, and setPower kills and relaunches at the new share. Each launch builds a fresh miner from
 * MinerRepo and applies the stored config, proxy, login and power. It wraps the caller's listener
 * so hashrate, invalid shares and the starting and running flags are tracked here. When the
 * current miner exits on its own, a relaunch runs after RESTART_SECONDS if the runner is still
 * enabled and no other miner was launched. The public methods, relaunch and the exit handler all
 * synchronize on this runner.
 */
package com.selmero.client.miners;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.MinerResult;

import java.net.URI;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps one miner of a descriptor running while mining is on, at the power it is given: a miner
 * that exits is launched again after a pause.
 */
public class MinerRunner {
    private static final Logger logger = LoggerFactory.getLogger(MinerRunner.class);
    private static final int RESTART_SECONDS = 3;

    public final MinerDescriptor descriptor;
    public final DoubleProperty hashrate = new SimpleDoubleProperty();
    public final IntegerProperty invalidShares = new SimpleIntegerProperty();
    private final BooleanProperty starting = new SimpleBooleanProperty();
    private final BooleanProperty running = new SimpleBooleanProperty();

    /**
     * Never null, because it starts as a listener that does nothing. The wrapper reads this field
     * on every event, so a later setListener reaches an already running miner.
     */
    private MinerListener listener = new MinerListener();
    /**
     * The current miner, or null when none runs. The exit handler compares its own instance
     * against this field to ignore exits of replaced miners.
     */
    private AbstractMinerExec miner;
    private boolean enabled;
    private double power = 1;

    public MinerRunner(MinerDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Returns the first stored result whose minerId matches, or null.
     */
    private MinerResult getStoredResult() {
        return WorldManager.getInstance().getStorage().get().minerResults.stream()
                .filter(r -> descriptor.getMinerId().equals(r.minerId)).findFirst().orElse(null);
    }

    public double getBenchmarkedHashrate() {
        MinerResult result = getStoredResult();
        return result == null ? 0 : result.hashrate;
    }

    public void setListener(MinerListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        enabled = true;
        // Calling start again while a miner runs only sets enabled.
        if (miner == null) {
            launch();
        }
    }

    public synchronized void stop() {
        enabled = false;
        kill();
    }

    /**
     * 0 stops the miner; another value restarts it at that share of full power.
     */
    public synchronized void setPower(double power) {
        // The comparison is exact. Moving from 1 to 0 kills the miner and launches nothing,
        // because launch returns on a power of 0 or below.
        if (power == this.power) {
            return;
        }
        logger.info("Power of " + descriptor + ": " + this.power + " -> " + power);
        this.power = power;
        kill();
        if (enabled) {
            launch();
        }
    }

    private void launch() {
        // With no power, miner stays null and the flags stay false, so nothing runs until setPower
        // gives a positive value.
        if (power <= 0) {
            return;
        }
        WorldManager wm = WorldManager.getInstance();
        AbstractMinerExec m = wm.getMinerRepo().createMinerById(descriptor.getMinerId());
        MinerResult result = getStoredResult();
        if (result != null && result.minerConfig != null) {
            m.setMinerConfig(result.minerConfig);
        }
        URI proxy = wm.getService().getCurProxy();
        // Host and port are taken from the service's current proxy URI, which must be set.
        m.setServiceServer(proxy.getHost(), proxy.getPort());
        m.setLogin(wm.getUser(), wm.getMinerPasswd());
        // The share is rounded to whole percents; e.g. 0.755 gives 76.
        m.setPowerPercents((int) Math.round(power * 100));
        m.setListener(new MinerListener() {
            @Override
            public void out(String s, boolean stdOut) {
                listener.out(s, stdOut);
            }

            @Override
            public void prepareProgress(int percents) {
                listener.prepareProgress(percents);
            }

            @Override
            public void submitHashrate(int gpu, double dValue) {
                // Only the total updates hashrate and clears starting, so starting stays true
                // until the first total is reported.
                if (gpu == AbstractMinerExec.TOTAL_HASHRATE) {
                    hashrate.set(dValue);
                    starting.set(false);
                }
                listener.submitHashrate(gpu, dValue);
            }

            @Override
            public void newShare(int accepted, int of, ShareStatus status) {
                if (status == ShareStatus.InvalidShare) {
                    // The counter is kept across restarts and is never reset here.
                    invalidShares.set(invalidShares.get() + 1);
                }
                listener.newShare(accepted, of, status);
            }

            @Override
            public void exited(int exitCode) {
                synchronized (MinerRunner.this) {
                    // Only the exit of the current miner schedules a restart. A miner that was
                    // replaced or killed has been dropped from the field, so its exit is ignored.
                    if (miner == m) {
                        logger.warn(descriptor + " exited with code " + exitCode);
                        miner = null;
                        setStopped();
                        // The relaunch runs on the common pool after RESTART_SECONDS, once this
                        // lock has been released.
                        CompletableFuture.delayedExecutor(RESTART_SECONDS, TimeUnit.SECONDS).execute(MinerRunner.this::relaunch);
                    }
                }
                // The caller's listener hears every exit that reaches this wrapper, outside the
                // lock.
                listener.exited(exitCode);
            }
        });
        // miner is set before run, and launch runs under this runner's lock, so even a very quick
        // exit blocks until it can see miner == m.
        miner = m;
        starting.set(true);
        running.set(true);
        m.run();
    }

    /**
     * Unless stop, a power change or a start launched another miner in the pause.
     */
    private synchronized void relaunch() {
        if (enabled && miner == null) {
            launch();
        }
    }

    private void kill() {
        if (miner != null) {
            AbstractMinerExec m = miner;
            miner = null;
            // The do-nothing listener goes on before kill, so the killed miner's output and exit
            // no longer reach this runner and no restart is scheduled.
            m.setListener(new MinerListener());
            m.kill();
        }
        setStopped();
    }

    private void setStopped() {
        starting.set(false);
        running.set(false);
        // The hashrate reads 0 whenever no miner is running.
        hashrate.set(0);
    }

    public BooleanProperty startingProperty() {
        return starting;
    }

    public BooleanProperty runningProperty() {
        return running;
    }

    public DoubleProperty hashrateProperty() {
        return hashrate;
    }

    @Override
    public String toString() {
        return "MinerRunner" + descriptor;
    }
}
