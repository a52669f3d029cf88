/*
 * Runs the main mining screen. After the FXML loader injects the fields, initialize builds a
 * SharesMonitor and binds its bars, indicators, labels and tooltips to properties of the job
 * runner and the WorldManager. It then sets the power radio buttons from the saved mining plan,
 * registers a listener that animates mined amounts as circles, and starts the service connection
 * in the background. A radio change reaches powerChanged, which sends a new PlanSchedule to the
 * WorldManager; the menu handlers open confirmation alerts, a modal settings dialog or the
 * browser. The listener writes deviceIds and the last-share times, and the tooltips read them
 * later, so those fields are shared between the two.
 */
package com.selmero.client.ui;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.selmero.client.config.Config;
import com.selmero.client.config.UpdateInstaller;
import com.selmero.client.logic.Listener;
import com.selmero.client.logic.PlanSchedule;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.JobRunner;
import com.selmero.client.miners.MinerListener;
import com.selmero.client.miners.MinerRunner;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.net.service.ClientWorkerDataUpdate;
import com.selmero.common.net.service.ServiceClientIfc;
import com.selmero.common.util.NoObfuscate;
import com.selmero.common.util.Utils;
import com.selmero.fx.SharesMonitor;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.binding.Binding;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.DoubleBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.commons.collections4.queue.CircularFifoQueue;
import org.apache.commons.lang3.tuple.Pair;
import org.fxmisc.easybind.EasyBind;
import org.fxmisc.easybind.monadic.MonadicBinding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoObfuscate
public class MainScreenController extends AbstractScreenController
{
    private static final Logger logger = LoggerFactory.getLogger(MainScreenController.class);

    public ToggleGroup perf;
    /**
     * Hidden unless the configuration is a develop build; see initialize.
     */
    public MenuItem menuItemUpdate;
    public BorderPane balancePane;
    public ProgressIndicator balanceWaitingProgress;
    SharesMonitor sharesMonitor;
    /**
     * Reassigned in initialize to the SharesMonitor's own CPU and GPU bars, so any value set
     * before that is replaced.
     */
    public ProgressBar cpuPower;
    public ProgressBar gpuPower;
    public Label accountLabel;
    public Label balanceBtc;
    public Label balanceFiat;
    public Label btcExchangeRate;
    public RadioButton radio100;
    public RadioButton radio90;
    public RadioButton radio50;
    public RadioButton radioSmart;
    public RadioButton radioOff;
    public Label radioOffLabel;
    public FlowPane connectingPane;
    public BorderPane monitorPane;
    public Label currentSmartStateLabel;
    public Label smartStateFullLabel;
    public Label smartStateLightLabel;
    public Label smartStateBatteryLabel;

    /**
     * Stale is total minus OK minus InvalidShare, so every status other than those two counts as
     * stale. For example, OK=5, InvalidShare=1 and 2 of any other status gives 5/2/1. A status
     * missing from the map counts as zero.
     */
    private String getSharesLabel(Map<MinerListener.ShareStatus, Integer> shares) {
        int accepted = shares.getOrDefault(MinerListener.ShareStatus.OK, 0);
        int invalid = shares.getOrDefault(MinerListener.ShareStatus.InvalidShare, 0);
        int otherRejected = shares.values().stream().mapToInt(i -> i).sum();
        otherRejected -= accepted + invalid;

        return "Shares (Good/Stale/Invalid): " + accepted + "/" + otherRejected + "/" + invalid;
    }

    /**
     * Holds the listener passed to WM.listeners.addWeak, keeping it reachable for as long as this
     * controller is.
     */
    private transient Listener listenerRef;
    /**
     * Wall-clock milliseconds of the last CPU and GPU share animated by the listener. The value 0
     * means none yet, which lastShareString reports as no shares found.
     */
    private transient long lastCpuShareTime, lastGpuShareTime;
    /**
     * Last positive hashrate seen for each miner, set by the hashrate listeners in initialize; a
     * zero or null reading keeps the previous value.
     */
    private transient long lastCpuShareHashrate, lastGpuShareHashrate;

    /**
     * Machine IDs from the latest submitStatus, in the same order as the device bars, so a bar
     * index is also an index here. The list is replaced as a whole each update, never changed in
     * place.
     */
    private List<String> deviceIds = new ArrayList<>();
    /**
     * Builds the tooltip for the device bar at the given index. An index outside deviceIds gives
     * no tooltip (null), and a device without history gets only the ID line.
     */
    private Function<Integer, Tooltip> deviceTooltipSupplier = new Function<Integer, Tooltip>() {
        @Override
        public Tooltip apply(Integer deviceIdx) {
            if(deviceIdx < 0 || deviceIdx >= deviceIds.size()) return null;
            List<Pair<Date, ClientWorkerDataUpdate>> hist = WorldManager.getInstance().myDevicesHistory.get(deviceIds.get(deviceIdx));
            String s = "DeviceID: " + deviceIds.get(deviceIdx) + "\n";
            if (hist != null && !hist.isEmpty()) {
                // Works on a copy, so the IP, scan and sum below all read one fixed snapshot of
                // the history.
                hist = new ArrayList<>(hist);
                // Entries are read as oldest first: the last one gives the IP, and index 0 marks
                // the start of the period reported below.
                s += "IP: " + hist.get(hist.size() - 1).getRight().ipAddress + "\n";
                Date lastShare = null;
                // Scans backwards for the newest entry with positive earnings; its date is the
                // last-share time.
                for (int i = hist.size() - 1; i >= 0; i--)
                    if (hist.get(i).getRight().btcEarned > 0) {
                        lastShare = hist.get(i).getLeft();
                        break;
                    }
                Double sum = hist.stream().mapToDouble(p -> p.getRight().btcEarned).sum();
                if (lastShare != null)
                    s += "Last share mined: " + Utils.longToTimePeriod(System.currentTimeMillis() - lastShare.getTime()) + " ago\n";
                else
                    s += "No shares for the last " + Utils.longToTimePeriod(System.currentTimeMillis() - hist.get(0).getLeft().getTime()) + "\n";
                // The BTC sum is multiplied by 1000 for mBTC, e.g. 0.0000025 BTC prints as
                // 0.00250000 mBTC, over the span from the oldest entry to now.
                s += String.format("Earned %.8f mBTC for the last %s\n", sum * 1000, Utils.longToTimePeriod(System.currentTimeMillis() - hist.get(0).getLeft().getTime()));
            }
            return new Tooltip(s);
        }
    };

    /**
     * Maps an amount linearly onto size 2 to 8, between the smallest and largest of the last 100
     * amounts. The amount joins the window first, so the window is never empty when max and min
     * are taken. Equal bounds give the midpoint 5. Example: min 1, max 3, amount 2 gives f = 0.5
     * and size 5.
     */
    private double circleSizeV1(double shareBtcAmount) {
        movingShareBtcAmount.add(shareBtcAmount);

        double maxShareBtc = movingShareBtcAmount.stream().mapToDouble(d -> d).max().getAsDouble();
        double minShareBtc = movingShareBtcAmount.stream().mapToDouble(d -> d).min().getAsDouble();

        double minCircleSize = 2;
        double maxCircleSize = 8;

        maxShareBtc = Math.max(maxShareBtc, shareBtcAmount);
        minShareBtc = Math.min(minShareBtc, shareBtcAmount);

        if(maxShareBtc == minShareBtc)
            return (minCircleSize + maxCircleSize) / 2;

        double f = (shareBtcAmount - minShareBtc) / (maxShareBtc - minShareBtc);
        return minCircleSize + f * (maxCircleSize - minCircleSize);
    }

    //minEarning => minCircleSize, and everything is sqrt() from that
    double minEarning = 1e-8;
    /**
     * Size grows with the square root of the amount relative to minEarning and is clamped to 1.5
     * to 8. Examples: 4e-8 BTC gives f = 2 and size 3; 1e-9 gives f of about 0.32, raised to 1.5;
     * from about 2.84e-7 (f of about 5.33) up, the size is 8. The callers pass only positive
     * amounts.
     */
    private double circleSize(double shareBtcAmount) {
        double f = Math.sqrt(shareBtcAmount / minEarning);

        double minCircleSize = 1.5;
        double maxCircleSize = 8;

        return Math.max( Math.min(minCircleSize * f, maxCircleSize),  minCircleSize);
    }

    /**
     * Sliding window for circleSizeV1: when a 101st value is added, the oldest one is dropped.
     */
    CircularFifoQueue<Double> movingShareBtcAmount = new CircularFifoQueue<>(100);

    /**
     * True only when the monitor pane is in a scene whose window is showing. Each step is
     * null-checked because the pane may not be attached yet.
     */
    private boolean isShowing() {
        return monitorPane.getScene() != null
                && monitorPane.getScene().getWindow() != null
                && monitorPane.getScene().getWindow().isShowing();
    }

    /**
     * A time of 0 means no share has been animated since startup; otherwise the age is measured
     * from now.
     */
    private String lastShareString(long lastT, long lastHashrate) {
        if(lastT == 0) {
            return "No shares found so far. Current hashrate: " + Utils.hashrateString(lastHashrate);
        } else {
            return "Last share found " + Utils.longToTimePeriod(System.currentTimeMillis() - lastT) + " ago at hashrate " + Utils.hashrateString(lastHashrate);
        }
    }

    /**
     * Must run after field injection, and its order matters. The sharesMonitor is created before
     * cpuPower, gpuPower and the tooltip supplier are taken from it. Bindings are made before the
     * connection starts, so the panes already follow the handshake state.
     */
    @FXML
    private void initialize() {
        WorldManager WM = WorldManager.getInstance();

        JobRunner jobRunner = WM.getJobRunner();

        logger.info("UI: initialize: start");

        if(Config.INST.isDevelop()) {
            menuItemUpdate.setVisible(true);
        }

        // The remote client configuration can hide the power-off choice together with its label.
        if(WM.getStorage().get().remoteClientConfig.powerOffInvisible) {
            radioOff.setVisible(false);
            radioOffLabel.setVisible(false);
        }

        logger.info("UI: initialize: creating SharesMonitor");
        // The second argument handles exceptions raised inside the monitor; here they are only
        // logged.
        sharesMonitor = new SharesMonitor(MainApp.getResourceBundle(), t -> {
            logger.error("Unhandled exception in UI", t);
        });

        monitorPane.setCenter(sharesMonitor);

        cpuPower = sharesMonitor.cpuProgress.progressBar;
        gpuPower = sharesMonitor.gpuProgress.progressBar;

        accountLabel.textProperty().setValue(WM.getUser());
        sharesMonitor.devicesProgress.progressBar.setTooltipSupplier(deviceTooltipSupplier);

        // submitStatus does nothing while the window is hidden, so no circles pile up and
        // deviceIds keeps its last value until the screen is visible again.
        WM.listeners.addWeak(listenerRef = new Listener() {
            @Override
            public void submitStatus(List<ClientWorkerDataUpdate> workers, List<ServiceClientIfc.MinedShare> thisWorkerUpdate, ServiceClientIfc.FriendsUpdate friendsUpdate, double totalBalanceBtc) {
                if(!isShowing()) return;

                for (ServiceClientIfc.MinedShare myShare : thisWorkerUpdate) {
                    // Written as !(x > 0) so NaN is skipped too, which a plain x <= 0 test would
                    // let through.
                    if(!(myShare.btcCost > 0)) continue;
                    // minerType 1 goes to the CPU path; every other type goes to the GPU path.
                    if(myShare.minerType == 1) {
                        sharesMonitor.startShare(sharesMonitor.cpuPath, circleSize(myShare.btcCost));
                        lastCpuShareTime = System.currentTimeMillis();
                    } else {
                        sharesMonitor.startShare(sharesMonitor.gpuPath, circleSize(myShare.btcCost));
                        lastGpuShareTime = System.currentTimeMillis();
                    }
                }

                // Device bars are rebuilt from scratch on each update, one bar per worker with a
                // fixed value of 0.1, in the same order as the devices list.
                sharesMonitor.devicesProgress.progressBar.valuesProperty().clear();

                List<String> devices = new ArrayList<>();
                for (ClientWorkerDataUpdate worker : workers) {
                    if(worker.btcEarned > 0)
                        sharesMonitor.startShare(sharesMonitor.devicesPath, circleSize(worker.btcEarned));

                    sharesMonitor.devicesProgress.progressBar.valuesProperty().add(0.1);
                    devices.add(worker.machineId);
                }
                // Assigned only after the loop, so the tooltip supplier never sees a partly filled
                // list.
                deviceIds = devices;

                // Friend bars are rebuilt only when the online count changes, so an unchanged
                // count leaves the existing bars alone.
                if(sharesMonitor.friendsProgress.progressBar.valuesProperty().size() != friendsUpdate.friendsOnline) {
                    sharesMonitor.friendsProgress.progressBar.valuesProperty().clear();
                    for(int i=0; i<friendsUpdate.friendsOnline; i++)
                        sharesMonitor.friendsProgress.progressBar.valuesProperty().add(0.1);
                }

                if(friendsUpdate.btcFriendsEarned > 0) {
                    sharesMonitor.startShare(sharesMonitor.friendsPath, circleSize(friendsUpdate.btcFriendsEarned));
                }
            }
        });

        cpuPower.progressProperty().bind(new Helper<>(jobRunner.cpuHashrateFactor));
        gpuPower.progressProperty().bind(new Helper<>(jobRunner.gpuHashrateFactor));

        // EasyBind.select follows whichever miner is current, so the binding moves to a new miner
        // when the property changes and yields null while no miner is set.
        Binding<Boolean> cpuMinerStarting = EasyBind.select(jobRunner.cpuMinerProperty()).selectObject(MinerRunner::startingProperty);
        Binding<Boolean> gpuMinerStarting = EasyBind.select(jobRunner.gpuMinerProperty()).selectObject(MinerRunner::startingProperty);
        // Comparing against Boolean.TRUE turns a null state (no miner) into false, which hides the
        // waiting indicator.
        sharesMonitor.cpuProgress.waitingIndicator.visibleProperty().bind(new Helper<>(Bindings.createBooleanBinding(() -> cpuMinerStarting.getValue() == Boolean.TRUE, cpuMinerStarting)));
        sharesMonitor.gpuProgress.waitingIndicator.visibleProperty().bind(new Helper<>(Bindings.createBooleanBinding(() -> gpuMinerStarting.getValue() == Boolean.TRUE, gpuMinerStarting)));
        Binding<Boolean> cpuMinerRunning = EasyBind.select(jobRunner.cpuMinerProperty()).selectObject(MinerRunner::runningProperty);
        Binding<Boolean> gpuMinerRunning = EasyBind.select(jobRunner.gpuMinerProperty()).selectObject(MinerRunner::runningProperty);
        // Using != Boolean.TRUE makes a null running state count as not running, so the section is
        // disabled while no miner exists.
        sharesMonitor.cpuProgress.disableProperty().bind(new Helper<>(Bindings.createBooleanBinding(() -> cpuMinerRunning.getValue() != Boolean.TRUE, cpuMinerRunning)));
        sharesMonitor.gpuProgress.disableProperty().bind(new Helper<>(Bindings.createBooleanBinding(() -> gpuMinerRunning.getValue() != Boolean.TRUE, gpuMinerRunning)));

        // A path and its label are active only while the corresponding miner exists.
        sharesMonitor.cpuPath.visibleProperty().bind(jobRunner.cpuMinerProperty().isNotNull());
        sharesMonitor.gpuPath.visibleProperty().bind(jobRunner.gpuMinerProperty().isNotNull());

        sharesMonitor.cpuLabel.disableProperty().bind(jobRunner.cpuMinerProperty().isNull());
        sharesMonitor.gpuLabel.disableProperty().bind(jobRunner.gpuMinerProperty().isNull());

        DoubleDelayer delayedTotalEarnings = new DoubleDelayer(WM.balanceBtc, sharesMonitor.getAnimationLengthMs())
                .withNoDelayOnNext();
        // mBTC is BTC times 1000, e.g. 0.0025 BTC shows as 2.50000000 mBTC.
        DoubleBinding delayedTotalEarningsMbtc = delayedTotalEarnings.multiply(1000);

        balanceBtc.textProperty().bind(new Helper<>(Bindings.format("%.8f mBTC", new DoubleCounter(delayedTotalEarningsMbtc, 2000, 20).withNoFirstAnimation())));
        // The fiat value is the BTC figure times WM.exchangeRate, e.g. 0.001 BTC at rate 30000
        // shows as 30.00000000 $.
        balanceFiat.textProperty().bind(new Helper<>(Bindings.format("%.8f $", new DoubleCounter(delayedTotalEarnings.multiply(WM.exchangeRate), 2000, 20).withNoFirstAnimation())));
        btcExchangeRate.textProperty().bind(new Helper<>(Bindings.format("%.2f $", WM.exchangeRate)));

        // The connecting pane stays visible until the service reports the handshake as complete.
        connectingPane.visibleProperty().bind(new Helper<>(WM.getService().handshakeComplete.not()));
        // Waiting indicator stays visible while connecting or while the balance is still zero
        balanceWaitingProgress.visibleProperty().bind(connectingPane.visibleProperty().or(WM.balanceBtc.lessThan(1e-11)));
        // Follows the indicator, so the balance stays disabled until both the connecting and the
        // zero-balance conditions clear.
        balancePane.disableProperty().bind(balanceWaitingProgress.visibleProperty());

        // Shows N/A while no miner is set.
        MonadicBinding<String> cpuMinerId = EasyBind.map(jobRunner.cpuMinerProperty(), m -> m == null ? "N/A" : m.descriptor.getMinerId());
        MonadicBinding<String> gpuMinerId = EasyBind.map(jobRunner.gpuMinerProperty(), m -> m == null ? "N/A" : m.descriptor.getMinerId());

        ObjectProperty<Map<MinerListener.ShareStatus, Integer>> cpuShares = jobRunner.cpuShares;
        // Read once before binding, so each recomputation adds to the static text instead of to
        // the previous result.
        String origCpuTooltip = sharesMonitor.questionCPU.getTooltip();
        // Recomputes only when the share map or the tooltip's visibility changes. The miner ID and
        // last-share fields are not dependencies, so they refresh each time the tooltip opens or
        // closes.
        sharesMonitor.questionCPU.tooltipProperty().bind(new Helper<String>(Bindings.createStringBinding(
                () -> origCpuTooltip + "\n\n" + getSharesLabel(cpuShares.get()) + "\n" + cpuMinerId.get() + "\n" +
                        lastShareString(lastCpuShareTime, lastCpuShareHashrate), cpuShares, sharesMonitor.questionCPU.tooltipVisibleProperty())));
        sharesMonitor.questionCPU.tooltipVisibleProperty().addListener((observable, oldValue, newValue) -> {
            // Тут надо поймать момент, когда показвается тултип и обновить для него данные
        });

        ObjectProperty<Map<MinerListener.ShareStatus, Integer>> gpuShares = jobRunner.gpuShares;
        String origGpuTooltip = sharesMonitor.questionGPU.getTooltip();
        // Same arrangement as the CPU tooltip, using the GPU shares, miner ID and last-share
        // fields.
        sharesMonitor.questionGPU.tooltipProperty().bind(new Helper<String>(Bindings.createStringBinding(
                () -> origGpuTooltip + "\n\n" + getSharesLabel(gpuShares.get()) + "\n" + gpuMinerId.get() + "\n" +
                        lastShareString(lastGpuShareTime, lastGpuShareHashrate), gpuShares, sharesMonitor.questionGPU.tooltipVisibleProperty())));
        sharesMonitor.questionGPU.tooltipVisibleProperty().addListener((observable, oldValue, newValue) -> {
            // Тут надо поймать момент, когда показвается тултип и обновить для него данные
        });

        // Only positive hashrates are stored, so when the miner stops or reports zero, the tooltip
        // still shows the last working rate.
        EasyBind.select(jobRunner.gpuMinerProperty()).selectObject(MinerRunner::hashrateProperty).addListener((observable, oldValue, newValue) -> lastGpuShareHashrate = newValue != null && newValue.longValue() > 0 ? newValue.longValue() : lastGpuShareHashrate);
        EasyBind.select(jobRunner.cpuMinerProperty()).selectObject(MinerRunner::hashrateProperty).addListener((observable, oldValue, newValue) -> lastCpuShareHashrate = newValue != null && newValue.longValue() > 0 ? newValue.longValue() : lastCpuShareHashrate);

        logger.info("UI: initialize: MiningPlan: {}", WM.getMiningPlan().defaultPlan);

        // Each saved power selects the smallest option at or above it: 0.7 selects 90%, 0.3
        // selects 50% and 0.05 selects Off. A value above 1.0 selects no button.
        if (!WM.getMiningPlan().isSmart()) {
            double savedPower = WM.getMiningPlan().getSimplePower();
            logger.info("UI: initialize: non Smart plan: {}", savedPower);
            if (savedPower <= 0.1) {
                radioOff.selectedProperty().set(true);
            } else if (savedPower <= 0.5) {
                radio50.selectedProperty().set(true);
            } else if (savedPower <= 0.9) {
                radio90.selectedProperty().set(true);
            } else if (savedPower <= 1.0) {
                radio100.selectedProperty().set(true);
            }
        } else {
            logger.info("UI: initialize: Smart plan");
            radioSmart.selectedProperty().set(true);
        }

        // These labels follow WM.smartState; the current-state label shows for any state other
        // than NotSmart.
        currentSmartStateLabel.visibleProperty().bind(new Helper<>(WM.smartState.isNotEqualTo(WorldManager.SmartState.NotSmart)));
        smartStateFullLabel.visibleProperty().bind(new Helper<>(WM.smartState.isEqualTo(WorldManager.SmartState.Full)));
        smartStateLightLabel.visibleProperty().bind(new Helper<>(WM.smartState.isEqualTo(WorldManager.SmartState.Light)));
        smartStateBatteryLabel.visibleProperty().bind(new Helper<>(WM.smartState.isEqualTo(WorldManager.SmartState.Battery)));

        logger.info("UI: initialize: initializing connect");

        // Success needs no handling here, because the handshake binding above already updates the
        // connecting pane.
        ListenableFuture<Boolean> connectFuture = WM.getService().initConnectAsync(0);
        Futures.addCallback(connectFuture, new FutureCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {}

            @Override
            public void onFailure(Throwable t) {
                // Only a rejected stored password is handled; other failures are ignored here.
                // Logout is queued with Platform.runLater because the callback may run off the FX
                // thread.
                if (t instanceof IncorrectPasswordException) {
                    logger.warn("Couldn't login with existing password. Probably was changed on server");
                    MainApp.INST.showMainWindow();
                    Platform.runLater(MainScreenController.this::logout);
                }
            }
        });

        WM.state.setValue(WorldManager.State.Regular);

        logger.info("UI: initialize: complete");
    }

    /**
     * Later checks override earlier ones and Smart is checked last, so it wins if several buttons
     * are selected. If none is selected, the 0.0 plan remains. Smart uses the stored smart plan
     * instead of a fixed power.
     */
    public void powerChanged(ActionEvent actionEvent) {
        logger.info("UI: powerChanged");
        PlanSchedule miningPlan = new PlanSchedule(0.0);
        if (radio100.isSelected()) {
            miningPlan = new PlanSchedule(1.0);
        }
        if (radio90.isSelected()) {
            miningPlan = new PlanSchedule(0.9);
        }
        if (radio50.isSelected()) {
            miningPlan = new PlanSchedule(0.5);
        }
        if (radioOff.isSelected()) {
            miningPlan = new PlanSchedule(0.0);
        }

        if (radioSmart.isSelected()) {
            miningPlan = WorldManager.getInstance().getStorage().get().smartMiningPlan;
        }

        WorldManager.getInstance().setNewMiningPlan(miningPlan);
        logger.info("UI: powerChanged done");
    }

    /**
     * showAndWait blocks until the alert closes, and only OK leads to logout.
     */
    public void logoutMenuAction(ActionEvent actionEvent) {
        getLogger().info("UI: logoutMenuAction");

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(MainApp.INST.getPrimaryStage());
        alert.setTitle(MainApp.getResource("menu.logout.dialog.title"));
        alert.setHeaderText(null);
        alert.setContentText(MainApp.getResource("menu.logout.dialog.text"));

        Optional<ButtonType>  ret = alert.showAndWait();

        if(ret.get() == ButtonType.OK) {
            logout();
        }
        logger.info("UI: logoutMenuAction: done");
    }

    /**
     * The password hash is cleared and storage saved first. Then the state changes to NeedLogin,
     * the session is dropped and the email screen is shown.
     */
    private void logout() {
        getLogger().info("logout");

        WorldManager.getInstance().getStorage().get().passHash = null;
        WorldManager.getInstance().getStorage().save();
        WorldManager.getInstance().state.set(WorldManager.State.NeedLogin);
        WorldManager.getInstance().getService().dropCurrentSession();

        MainApp.INST.setScreen("EmailScreen");
    }

    /**
     * Only OK switches to the benchmark screen; any other answer just logs the cancel.
     */
    public void menuRestartBenchmark(ActionEvent actionEvent) {
        logger.info("UI: menuRestartBenchmark");

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(MainApp.INST.getPrimaryStage());
        alert.setTitle(MainApp.getResource("menu.restartBench.dialog.title"));
        alert.setHeaderText(null);
        alert.setContentText(MainApp.getResource("menu.restartBench.dialog.text"));

        Optional<ButtonType>  ret = alert.showAndWait();

        if(ret.get() == ButtonType.OK) {
            logger.info("UI: menuRestartBenchmark: ok");
            MainApp.INST.setScreen("BenchScreen");
        } else {
            logger.info("UI: menuRestartBenchmark: cancelled");
        }
    }

    /**
     * Loads SmartSettings.fxml, gives the new stage to its controller, and shows it as
     * application-modal over the window holding cpuPower, without waiting. JavaFX requires
     * modality and owner to be set before show. A load failure is logged and rethrown unchecked.
     */
    public void smartSettingsClicked(ActionEvent actionEvent) {
        logger.info("UI: smartSettingsClicked");

        try {
            FXMLLoader loader = MainApp.createLoader("SmartSettings.fxml");
            BorderPane rootLayout = loader.load();
            Stage dialog = new Stage();
            dialog.setScene(new Scene(rootLayout));

            SmartSettingsController ctrl = loader.getController();
            ctrl.setDialog(dialog);

            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.initOwner(cpuPower.getScene().getWindow());

            dialog.show();
            logger.info("UI: smartSettingsClicked:done");
        } catch (IOException e) {
            logger.error("UI: smartSettingsClicked", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Installs a fixed update package through UpdateInstaller; its menu item is visible only in
     * develop mode.
     */
    public void onMenuUpdate(ActionEvent actionEvent) {
        UpdateInstaller.installUpdate("http://home.example/app/update-test.jar",
                "update-test.jar", "");
    }

    /**
     * Opens the browser at the configured login URL, with the user's email added as a UTF-8
     * URL-encoded query value. String.valueOf turns a null user into the text null, and any
     * failure is rethrown unchecked.
     */
    public void myAccountMenu(ActionEvent actionEvent) {
        getLogger().info("UI: myAccountMenu");

        try {
            String email = WorldManager.getInstance().getUser();
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.login") + "?email=" + URLEncoder.encode(String.valueOf(email), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Supplies this class's logger to the base class.
     */
    @Override
    Logger getLogger() {
        return logger;
    }

    /**
     * EasyBind.subscribe calls its callback at once with the current value 2 and again on each
     * change, while addListener reacts only to changes. Setting 4 therefore prints ###2 first,
     * then ###4 and 4.
     */
    public static void main(String[] args) throws Exception {
        IntegerProperty p = new SimpleIntegerProperty();
        p.set(2);
        EasyBind.subscribe(p, n -> System.out.println("###" + n));
        p.addListener((observable, oldValue, newValue) -> {
            System.out.println(newValue);
        });
        p.set(4);
    }

    /**
     * A bean with one boolean property, following the JavaFX getter, setter and property-accessor
     * pattern.
     */
    public static class A {
        BooleanProperty a = new SimpleBooleanProperty();

        public boolean getA() {
            return a.get();
        }

        public BooleanProperty aProperty() {
            return a;
        }

        public void setA(boolean a) {
            this.a.set(a);
        }
    }
    /**
     * Holds an object property of A, the same nesting that EasyBind.select(...).selectObject walks
     * in initialize.
     */
    public static class B {
        ObjectProperty<A> b = new SimpleObjectProperty<>();

        public A getB() {
            return b.get();
        }

        public ObjectProperty<A> bProperty() {
            return b;
        }

        public void setB(A b) {
            this.b.set(b);
        }
    }
}
