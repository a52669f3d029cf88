/*
 * Single process-wide holder that ties storage, the service client, the miner repository and the
 * JobRunner together. init picks the starting state from stored benchmark results and starts or
 * stops mining as the state enters or leaves Regular. It recomputes power whenever the battery or
 * idle time changes and hands the power property to the JobRunner. A daemon scheduler exchanges
 * status with the service and applies each reply on the JavaFX thread, updating balance, rate,
 * device history and listeners.
 */
package com.selmero.client.logic;

import com.selmero.client.miners.JobRunner;
import com.selmero.client.miners.MinerRepo;
import com.selmero.client.miners.MinerRunner;
import com.selmero.client.persist.Root;
import com.selmero.client.persist.Storage;
import com.selmero.client.service.ServiceClient;
import com.selmero.client.util.SystemHealthMonitor;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.model.Rates;
import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.util.WeakListeners;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's state: storage, service, miners and the power they run at.
 */
public class WorldManager {
    private static final Logger logger = LoggerFactory.getLogger(WorldManager.class);
    /**
     * Used as both the first delay and the gap between exchanges. Because the delay is fixed, a
     * slow exchange pushes the next one back instead of overlapping with it.
     */
    private static final int STATUS_SECONDS = 5;

    public enum State {
        Initial,
        Benchmarking,
        NeedLogin,
        Regular
    }

    public enum SmartState {
        NotSmart,
        Full,
        Light,
        Battery
    }

    /**
     * Read and written only inside the synchronized getInstance.
     */
    private static WorldManager instance;

    public final ObjectProperty<State> state = new SimpleObjectProperty<>(State.Initial);
    public final ObjectProperty<SmartState> smartState = new SimpleObjectProperty<>(SmartState.NotSmart);
    public final DoubleProperty balanceBtc = new SimpleDoubleProperty();
    public final DoubleProperty exchangeRate = new SimpleDoubleProperty();
    /**
     * The power the JobRunner runs at: the plan's, or for a smart plan the one of the smart state.
     */
    public final ObjectProperty<MiningPlan.Power> power = new SimpleObjectProperty<>();
    /**
     * Maps each machineId to every (time, update) pair received for it. Entries are appended on
     * each exchange and never removed here.
     */
    public final Map<String, List<Pair<Date, ClientWorkerDataUpdate>>> myDevicesHistory = new ConcurrentHashMap<>();
    public final WeakListeners<Listener> listeners = new WeakListeners<>();

    private final Storage storage = new Storage();
    private final MinerRepo minerRepo = new MinerRepo();
    private final ServiceClient service = new ServiceClient();
    private final JobRunner jobRunner = new JobRunner();

    /**
     * The instance exists before its storage loads, because loading validates against the miner
     * repository.
     */
    public static synchronized WorldManager getInstance() {
        // synchronized is reentrant, so a call back into getInstance from init on the same thread
        // returns this instance instead of blocking or building a second one.
        if (instance == null) {
            instance = new WorldManager();
            instance.init();
        }
        return instance;
    }

    private void init() {
        Root root = storage.get();
        // Without stored benchmark results the state starts as Initial, otherwise as NeedLogin.
        // Regular is reached only by a later set.
        state.set(root.minerResults.isEmpty() ? State.Initial : State.NeedLogin);
        // The listener is added after the initial set, so the starting state does not trigger
        // startMining or stopMining.
        state.addListener((o, oldState, newState) -> {
            logger.info("State: " + oldState + " -> " + newState);
            if (newState == State.Regular) {
                // Only a move into or out of Regular touches mining; e.g. Initial to Benchmarking
                // does neither.
                jobRunner.startMining();
            } else if (oldState == State.Regular) {
                jobRunner.stopMining();
            }
        });
        SystemHealthMonitor.onBattery.addListener(o -> updatePower());
        SystemHealthMonitor.idleSeconds.addListener(o -> updatePower());
        // Power is computed before it is handed to the JobRunner, so the runner starts with a
        // value.
        updatePower();
        jobRunner.setPower(power);

        // A daemon thread, so the scheduler does not keep the JVM alive. The scheduler is never
        // shut down.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "StatusExchange");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(this::exchangeStatus, STATUS_SECONDS, STATUS_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * A simple plan gives its power; a smart one gives off on battery, full once the user is idle
     * long enough and light otherwise.
     */
    private synchronized void updatePower() {
        // Synchronized because both the monitor listeners and setNewMiningPlan call it.
        PlanSchedule plan = getMiningPlan();
        if (!plan.isSmart()) {
            smartState.set(SmartState.NotSmart);
            power.set(plan.defaultPlan.power);
            return;
        }
        MiningPlan.Smart smart = plan.defaultPlan.smart;
        // Battery takes precedence over idle time. With idleSeconds 300, a user idle for 400 s on
        // battery gets Power(0), on mains gets full, and after only 100 s idle gets light.
        if (SystemHealthMonitor.onBattery.get()) {
            smartState.set(SmartState.Battery);
            power.set(new MiningPlan.Power(0));
        } else if (SystemHealthMonitor.idleSeconds.get() >= smart.idleSeconds) {
            smartState.set(SmartState.Full);
            power.set(smart.full);
        } else {
            smartState.set(SmartState.Light);
            power.set(smart.light);
        }
    }

    private void exchangeStatus() {
        // Before the handshake the tick does nothing, and the next tick tries again.
        if (!service.handshakeComplete.get()) {
            return;
        }
        try {
            // This blocking network call runs on the scheduler thread. A miner that is absent
            // reports hashrate 0.
            ServiceClientIfc.Status status = service.status(hashrate(jobRunner.getCpuMiner()), hashrate(jobRunner.getGpuMiner()));
            // Properties and listeners are updated on the JavaFX thread, never on the scheduler
            // thread.
            Platform.runLater(() -> applyStatus(status));
        } catch (IOException e) {
            logger.warn("Status exchange failed: " + e);
            // An IOException triggers a reconnect, and the next tick tries again.
            service.reconnect();
        } catch (RuntimeException e) {
            // a failure here must not end the scheduled exchange
            logger.error("Status exchange failed", e);
        }
    }

    private static double hashrate(MinerRunner runner) {
        return runner == null ? 0 : runner.hashrate.get();
    }

    private void applyStatus(ServiceClientIfc.Status status) {
        balanceBtc.set(status.balanceBtc);
        exchangeRate.set(status.usdPerBtc);
        Date now = new Date();
        for (ClientWorkerDataUpdate worker : status.workers) {
            // All workers in one reply share a single timestamp.
            myDevicesHistory.computeIfAbsent(worker.machineId, id -> new ArrayList<>()).add(Pair.of(now, worker));
        }
        listeners.forEach(l -> l.submitStatus(status.workers, status.shares, status.friends, status.balanceBtc));
    }

    public Storage getStorage() {
        return storage;
    }

    /**
     * Made once and saved.
     */
    public synchronized String getDeviceId() {
        Root root = storage.get();
        // The id is generated on the first call and saved at once, so later runs read the same id.
        // Synchronization keeps two first callers from creating different ids.
        if (root.deviceId == null) {
            root.deviceId = UUID.randomUUID().toString();
            storage.save();
        }
        return root.deviceId;
    }

    public String getUser() {
        return storage.get().userEmail;
    }

    public String getMinerPasswd() {
        // The miner password is the device id.
        return getDeviceId();
    }

    public JobRunner getJobRunner() {
        return jobRunner;
    }

    public ServiceClient getService() {
        return service;
    }

    public MinerRepo getMinerRepo() {
        return minerRepo;
    }

    public PlanSchedule getMiningPlan() {
        return storage.get().miningPlan;
    }

    public void setNewMiningPlan(PlanSchedule plan) {
        logger.info("New mining plan: " + plan.defaultPlan);
        // The plan is stored before power is recomputed, because updatePower reads the plan back
        // from storage.
        storage.get().miningPlan = plan;
        storage.save();
        updatePower();
    }

    public NoGpuAdvice getNoGpuAdvice() {
        return service.getNoGpuAdvice();
    }

    /**
     * Connects first when there are no rates yet, as before the first benchmark.
     */
    public Rates getCurrentRates() {
        // If no rates exist, this connects and reads them again. A connect that returns without
        // setting rates still yields null.
        if (service.getRates() == null) {
            try {
                service.initConnect();
            } catch (Exception e) {
                throw new IllegalStateException("No rates: can't connect to the service", e);
            }
        }
        return service.getRates();
    }
}
