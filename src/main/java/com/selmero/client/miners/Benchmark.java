/*
 * Measures the hashrate of one miner by running it and watching its listener callbacks, and
 * exposes progress and rates as JavaFX properties. start installs its own listener, launches the
 * miner and blocks the calling thread. It polls once a second until progress reaches 1, the miner
 * exits, the deadline passes or the thread is interrupted; stop interrupts that same thread.
 * Progress reaches 1 after six total-rate reports, after three consecutive rates within 10 percent
 * of their mean, or on a bad share.
 */
package com.selmero.client.miners;

import com.selmero.client.miners.impl.XmrClMiner;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Benchmark {
    private static final Logger logger = LoggerFactory.getLogger(Benchmark.class);

    private static final int MAX_TOT_RATES = 6;
    private static final int MAX_BENCH_SECONDS = 180;
    private static final double ACCEPT_ERROR = 0.1; // max relative deviation from the average

    AbstractMinerExec miner;
    public final DoubleProperty prepareProgress = new SimpleDoubleProperty(0.0);
    public final DoubleProperty progress = new SimpleDoubleProperty(0.0);
    public final IntegerProperty lastHashrate = new SimpleIntegerProperty(0);
    public final IntegerProperty maxHashrate = new SimpleIntegerProperty(0);

    int ratesCnt;
    // will break after this number of hashes
    CircularFifoQueue<Double> lastHashes = new CircularFifoQueue<>(3);

    Thread runningThread;

    public Benchmark(AbstractMinerExec miner) {
        this.miner = miner;
    }

    /**
     * Stable once the queue holds three rates and none of them deviates from their mean by more
     * than 10 percent. For example, 100, 105 and 95 average 100 with a largest deviation of 0.05,
     * so they pass. If all three are zero, 0/0 gives NaN and the test fails.
     */
    private boolean isLastHashesFitError() {
        if (!lastHashes.isAtFullCapacity()) {
            return false;
        }
        double avrgRate = lastHashes.stream().mapToDouble(d -> d).average().orElse(0);
        double dev = lastHashes.stream().mapToDouble(d -> d).map(d -> Math.abs(d - avrgRate) / avrgRate).max()
                .orElse(1d);
        return dev <= ACCEPT_ERROR;
    }

    public void start() {
        miner.setListener(new MinerListener() {
            @Override
            public void out(String s, boolean stdOut) {
            }

            @Override
            public void prepareProgress(int percents) {
                prepareProgress.setValue(percents / 100d);
            }

            @Override
            public void submitHashrate(int gpu, double dValue) {
                // Per-device reports are ignored; only total rates count toward progress and
                // stability.
                if (gpu != AbstractMinerExec.TOTAL_HASHRATE) {
                    return;
                }
                ratesCnt++;
                // IntegerProperty.setValue keeps only the int part, so 812.7 is shown as 812.
                lastHashrate.setValue(dValue);
                maxHashrate.setValue(Math.max(dValue, maxHashrate.get()));
                prepareProgress.set(1d);
                // Six total reports fill progress; for example, the third report gives 0.5.
                progress.setValue(Math.min(1, (double) ratesCnt / MAX_TOT_RATES));
                lastHashes.add(dValue);

                logger.debug("New hash #" + ratesCnt + ": " + dValue + ", max: " + maxHashrate.get() + ", last hashes: " + lastHashes);
                if (isLastHashesFitError()) {
                    logger.debug("Ok, we got stable hashrate, wrapping up...");
                    progress.set(1d); // means success
                }
            }

            @Override
            public void newShare(int accepted, int of, ShareStatus status) {
                prepareProgress.set(1d);
                // Setting the max rate to zero marks the miner as failed for anyone watching that
                // property, and progress 1 ends the wait loop.
                if (status == ShareStatus.InvalidShare || status == ShareStatus.LowDifficulty) {
                    // bad shares fail the benchmark
                    logger.info("Miner submits bad shares, exiting");
                    maxHashrate.setValue(0);
                    progress.set(1d);
                }
            }

            @Override
            public void exited(int exitCode) {

            }
        });
        // Recorded so that stop, called from another thread, can interrupt the polling loop below.
        runningThread = Thread.currentThread();
        miner.run();
        // The deadline counts from when run returns; setting the fastBench system property
        // shortens it from 180 to 30 seconds.
        long deadline = System.currentTimeMillis() + MAX_BENCH_SECONDS * 1000;
        if (System.getProperty("computta.fastBench") != null) {
            deadline = System.currentTimeMillis() + 30_000; // 30 seconds
        }
        try {
            while (progress.get() < 1 && !miner.isExited() && System.currentTimeMillis() < deadline && !Thread.currentThread().isInterrupted()) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            // stopped
        }

        logger.debug("Progress: " + progress.get() + ", minerExited: " + miner.isExited() +
                ", interrupted: " + Thread.currentThread().isInterrupted());
        // The miner is killed when the wait ended for any reason other than its own exit.
        if (!miner.isExited()) {
            miner.kill();
        }
    }

    public void stop() {
        if (runningThread != null) {
            runningThread.interrupt();
        }
    }

    public static void main_(String[] args) throws Exception {

        AbstractMinerExec miner = new XmrClMiner(false);
        Benchmark bench = new Benchmark(miner);
        bench.prepareProgress.addListener(n -> System.err.println("prepareProgress: " + n));
        bench.progress.addListener(n -> System.err.println("progress: " + n));
        bench.lastHashrate.addListener(n -> System.err.println("lastHashrate: " + n));
        bench.maxHashrate.addListener(n -> System.err.println("maxHashrate: " + n));
        System.err.println("###########  Starting bench for " + miner);
        new Thread(bench::start).start();
        Thread.sleep(5000);
        System.out.println("##### Stopping");
        bench.stop();
        Thread.sleep(50000);
        System.err.println("###########  Bench complete for " + miner);
    }
}
