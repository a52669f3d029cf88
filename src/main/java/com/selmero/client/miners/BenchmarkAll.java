/*
 * Benchmarks every suitable miner in turn and turns the best hashrates into estimated daily
 * earnings. start runs on the calling thread. For each miner it benchmarks the default config,
 * then each config the miner offers through getNextBenchMinerConfig, using a fresh miner instance
 * each time. Every change of a benchmark's max rate flows into updateHashRate, which keeps the
 * best rate per descriptor and recomputes the CPU, GPU and total earnings. Results are saved to
 * storage only when the run finishes without stop.
 */
package com.selmero.client.miners;

import com.selmero.client.config.Config;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.persist.MinerResult;
import com.selmero.client.persist.Root;
import com.selmero.client.util.SystemInfo;
import com.selmero.client.util.UtilsException;
import com.selmero.common.model.Currency;
import com.selmero.common.model.MinerConfig;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BenchmarkAll {
    private static final Logger logger = LoggerFactory.getLogger(BenchmarkAll.class);
    public final DoubleProperty progress = new SimpleDoubleProperty(0.0);
    public final DoubleProperty maxDayEarn = new SimpleDoubleProperty(0.0);
    public final DoubleProperty maxDayEarnCpu = new SimpleDoubleProperty(0.0);
    public final DoubleProperty maxDayEarnGpu = new SimpleDoubleProperty(0.0);
    public final ObjectProperty<String> progressString = new SimpleObjectProperty<>("Starting...");

    Benchmark curBench;
    boolean stopped;
    Map<MinerDescriptor,Pair<MinerConfig,Long>> rates = new HashMap<>();

    /**
     * Multiplies the price of one hash per second by the remote benchmark multiplier and by 86,400
     * seconds; a rate of 500 at a cost c gives c * 500 * 86400.
     */
    private double getDailyEarn(Currency coin, long hashRate) {
        double hashCost = WorldManager.getInstance().getCurrentRates().hashCost(coin, Config.INST.getNativeCurrency());
        hashCost *= WorldManager.getInstance().getStorage().get().remoteClientConfig.benchmarkResultMultiplier;
        return hashCost * hashRate * 60 * 60 * 24;
    }

    private void updateHashRate(AbstractMinerExec miner, MinerConfig minerConfig, long hashrate) {
        logger.info("Updating rate for " + miner + ": " + hashrate);
        // Only a higher rate replaces the stored one, so each miner keeps its best config; an
        // equal rate still replaces the config, and a failed bench (rate 0) drops the rate its own
        // config reached.
        Pair<MinerConfig,Long> cur = rates.getOrDefault(miner.getMinerDescriptor(), Pair.of(null, 0l));
        if (hashrate < cur.getValue() && (hashrate > 0 || cur.getKey() != minerConfig)) {
            return; //nothing to update
        }
        rates.put(miner.getMinerDescriptor(), Pair.of(minerConfig, hashrate));
        double cpuMaxDayEarn = 0d;
        double gpuMaxDayEarn = 0d;
        // Each category takes the single highest estimate among its miners, and the total is the
        // CPU figure plus the other one. Every non-CPU type, disk included, lands in the GPU
        // figure.
        for (Map.Entry<MinerDescriptor,Pair<MinerConfig,Long>> entry : rates.entrySet()) {
            MinerDescriptor descr = entry.getKey();
            double dailyEarn = getDailyEarn(descr.coin, entry.getValue().getRight());
            if (descr.type.isCpu()) {
                cpuMaxDayEarn = Math.max(cpuMaxDayEarn, dailyEarn);
            } else { //todo: here should be summary for multiple GPUs
                gpuMaxDayEarn = Math.max(gpuMaxDayEarn, dailyEarn);
            }
        }
        maxDayEarnCpu.set(cpuMaxDayEarn);
        maxDayEarnGpu.set(gpuMaxDayEarn);
        maxDayEarn.set(cpuMaxDayEarn + gpuMaxDayEarn);
        logger.info("Cur max daily earns: cpu = " + maxDayEarnCpu.get() + ", gpu = " + maxDayEarnGpu.get());
    }

    /**
     * Replaces all persisted results with the current best entry per miner and saves once.
     */
    private void updateMinerResults() {
        Root root = WorldManager.getInstance().getStorage().get();
        root.minerResults.clear();
        for (Map.Entry<MinerDescriptor,Pair<MinerConfig,Long>> entry : rates.entrySet()) {
            root.minerResults.add(new MinerResult(entry.getKey().getMinerId(),
                    entry.getValue().getLeft(),
                    entry.getValue().getRight()));
        }
        WorldManager.getInstance().getStorage().save();

    }

    public void start() {
        try {
            logger.info("GPUs found: " + SystemInfo.getGpuNames());
        } catch (UtilsException e) {
            logger.error("Unable to get GPUs", e);
        }
        List<MinerDescriptor> miners =
                WorldManager.getInstance().getMinerRepo().getSuitableMiners();
        int cnt = 0;
        // With four miners, each one is worth 0.25 of overall progress.
        double oneMiner100Perc = 1d / miners.size();
        progressString.setValue("Started.");
        URI curProxy = WorldManager.getInstance().getService().getCurProxy();
        for (MinerDescriptor minerDesc : miners) {
            MinerConfig curConfig = null;
            // The first pass uses a null config so the miner falls back to its default; later
            // passes use the config the previous miner instance suggested.
            do {
                AbstractMinerExec miner = WorldManager.getInstance().getMinerRepo().createMinerById(minerDesc.getMinerId());
                if (curConfig != null) {
                    miner.setMinerConfig(curConfig);
                }
                miner.setServiceServer(curProxy.getHost(), curProxy.getPort());
                miner.setLogin(WorldManager.getInstance().getUser(), WorldManager.getInstance().getMinerPasswd());
                progressString.setValue("Running benchmark for " + miner.getMinerDescriptor() + " ...");
                curBench = new Benchmark(miner);
                curBench.prepareProgress.addListener(n -> System.err.println("prepareProgress: " + n));
                int finalCnt = cnt;
                // Overall progress adds the running bench's share to the count of completed
                // miners; the second of four miners at half progress gives (1 + 0.5) * 0.25 =
                // 0.375.
                curBench.progress.addListener(n -> progress.set((finalCnt + curBench.progress.get()) * oneMiner100Perc));
                curBench.lastHashrate.addListener(n -> System.err.println("lastHashrate: " + n));
                // The captured config is the one that was passed in, so rates from the default
                // pass are stored with a null config.
                MinerConfig finalCurConfig = curConfig;
                curBench.maxHashrate.addListener(n -> updateHashRate(miner, finalCurConfig, curBench.maxHashrate.get()));
                // Checked both before and after the blocking bench, so a stop during either leaves
                // the loop without starting another run.
                if (stopped)
                    break;

                logger.info("Starting bench for " + miner + " with config " + curConfig);
                curBench.start();
                if (stopped)
                    break;
                logger.info("Bench complete for " + miner + " with config " + curConfig);
                curConfig = miner.getNextBenchMinerConfig();
            } while (curConfig != null);

            if (stopped)
                break;
            cnt++;
            progress.set(cnt * oneMiner100Perc);
        }
        progressString.setValue(stopped ? "Stopped." : "Complete!");
        // A stopped run leaves the previously saved results untouched.
        if (!stopped) { // not stopped
            updateMinerResults();
        }

    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * start reads the flag on its own thread, and stopping the current bench makes its blocking
     * start return.
     */
    public void stop() {
        stopped = true;
        if (curBench != null) {
            curBench.stop();
        }
        progressString.setValue("Stopped.");
    }

}
