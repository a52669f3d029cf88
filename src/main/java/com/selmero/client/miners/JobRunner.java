/*
 * Runs the best benchmarked miners for real mining and rolls their live stats up into CPU and GPU
 * properties for display. On its first call, startMining builds one MinerRunner per best miner and
 * starts them. stopMining stops them, and later calls reuse the same runners. A power plan given
 * through setPower is applied to every runner at once and on each change; init applies it too, so
 * setPower may come before or after the first start.
 */
package com.selmero.client.miners;

import com.selmero.client.logic.MiningPlan;
import com.selmero.client.logic.WorldManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableObjectValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobRunner {

    private static final Logger logger = LoggerFactory.getLogger(JobRunner.class);
    public final DoubleProperty cpuHashrateFactor = new SimpleDoubleProperty();
    public final DoubleProperty gpuHashrateFactor = new SimpleDoubleProperty();
    public final IntegerProperty cpuInvalidShares = new SimpleIntegerProperty();
    public final IntegerProperty gpuInvalidShares = new SimpleIntegerProperty();
    public final ObjectProperty<Map<MinerListener.ShareStatus,Integer>> cpuShares = new SimpleObjectProperty(new Hashtable<>());
    public final ObjectProperty<Map<MinerListener.ShareStatus,Integer>> gpuShares = new SimpleObjectProperty(new Hashtable<>());
    public final ObjectProperty<MinerRunner> cpuMiner = new SimpleObjectProperty<>();
    public final ObjectProperty<MinerRunner> gpuMiner = new SimpleObjectProperty<>();
    private ObservableObjectValue<MiningPlan.Power> powerProperty;
    List<MinerRunner> runners = new ArrayList<>();
    boolean inited;

    private void init() {
        List<MinerDescriptor> miners = WorldManager.getInstance().getMinerRepo().getBestMiners();
        logger.info("Initializing runner for miners: " + miners);
        for (MinerDescriptor miner : miners) {
            MinerRunner runner = new MinerRunner(miner);
            runners.add(runner);
            if (powerProperty != null && powerProperty.get() != null) {
                setMinerPower(runner, powerProperty.get());
            }
            if (miner.type.isCpu()) {
                // The factor is the live rate over the benchmarked rate; 450 against 500 gives
                // 0.9. Binding again replaces the earlier binding, so with several CPU runners the
                // last one drives the factor.
                cpuHashrateFactor.bind(Bindings.divide(runner.hashrate, runner.getBenchmarkedHashrate()));
                // Adds one for every change of the runner's count, whatever the new value is.
                runner.invalidShares.addListener((observable, oldValue, newValue) -> cpuInvalidShares.set(cpuInvalidShares.get() + 1));
                runner.setListener(new MinerListener() {
                    @Override
                    public void newShare(int accepted, int of, ShareStatus status) {
                        // Counts are updated in place, then a copy is set, because the property
                        // notifies listeners only when a different map object is set.
                        cpuShares.get().compute(status, (stat, count) -> count == null? 1: count+1);
                        cpuShares.set(new HashMap<>(cpuShares.get()));
                    }
                });
                // With several runners of one kind, the property holds the last one, while
                // getCpuMiner returns the first.
                cpuMiner.setValue(runner);
            } else {
                gpuHashrateFactor.bind(Bindings.divide(runner.hashrate, runner.getBenchmarkedHashrate()));
                runner.invalidShares.addListener((observable, oldValue, newValue) -> gpuInvalidShares.set(gpuInvalidShares.get() + 1));
                runner.setListener(new MinerListener() {
                    @Override
                    public void newShare(int accepted, int of, ShareStatus status) {
                        gpuShares.get().compute(status, (stat, count) -> count == null? 1: count+1);
                        gpuShares.set(new HashMap<>(gpuShares.get()));
                    }
                });
                gpuMiner.setValue(runner);
            }
        }
        inited = true;
    }

    public void startMining() {
        if (!inited) {
            init();
        }
        logger.info("Starting minerRunners: " + runners);
        runners.forEach(MinerRunner::start);
    }

    public void stopMining() {
        logger.info("Stopping minerRunners...");
        runners.forEach(MinerRunner::stop);
    }

    public MinerRunner getCpuMiner() {
        // Returns null until init has run, or when no CPU runner exists.
        return runners.stream().filter(p -> p.descriptor.type.isCpu()).findFirst().orElse(null);
    }

    public MinerRunner getGpuMiner() {
        return runners.stream().filter(p -> p.descriptor.type.isGpu()).findFirst().orElse(null);
    }

    public void setPower(ObservableObjectValue<MiningPlan.Power> powerProperty) {
        this.powerProperty = powerProperty;
        // The current value is pushed at once because the listener fires only on later changes.
        powerProperty.addListener(this::powerChanged);
        if (powerProperty.get() != null) {
            powerChanged(powerProperty, null, powerProperty.get());
        }
    }

    private void powerChanged(javafx.beans.value.ObservableValue o, MiningPlan.Power oldPower, MiningPlan.Power newPower) {
        for (MinerRunner runner : runners) {
            setMinerPower(runner, newPower);
        }
    }

    /**
     * Only the first GPU's share of the plan is used, and runners that are neither CPU nor GPU get
     * no power setting.
     */
    private void setMinerPower(MinerRunner runner, MiningPlan.Power power) {
        if (runner.descriptor.type.isCpu()) {
            runner.setPower(power.getCpu());
        } else if (runner.descriptor.type.isGpu()) {
            //TODO: doesn't support multiple GPUs yet
            runner.setPower(power.getGpu(0));
        }
    }

    public ObjectProperty<MinerRunner> cpuMinerProperty() {
        return cpuMiner;
    }

    public ObjectProperty<MinerRunner> gpuMinerProperty() {
        return gpuMiner;
    }

    /**
     * Small demo showing that setting a new value fires an invalidation listener.
     */
    public static void main_(String[] args) throws Exception {
        SimpleObjectProperty<Object> property = new SimpleObjectProperty<>();
        property.addListener(o -> System.out.println("Changed"));
        property.setValue(new Object());
    }

}
