/*
 * JavaFX controller for the benchmark screen. It runs a BenchmarkAll on a background thread and
 * binds its progress and earnings estimates to labels. One button cycles through stop, restart and
 * start-earning depending on the current state. Once the benchmark finishes on its own, the result
 * is handed back to the FX thread. That step shows either the CPU/GPU split, advice for machines
 * without GPU earnings, or a zero-result pane with a restart option. Starting to earn moves to the
 * email screen or the main screen, depending on whether an email is stored.
 */
package com.selmero.client.ui;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.Variables;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.miners.BenchmarkAll;
import com.selmero.common.model.NoGpuAdvice;
import com.selmero.common.util.NoObfuscate;
import com.selmero.fx.BrowserHyperlink;

import java.io.IOException;
import java.util.Locale;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Public fields are filled by FXMLLoader from matching fx:id entries before initialize runs.
 */
@NoObfuscate
public class BenchScreenController extends AbstractScreenController {
    private static final Logger logger = LoggerFactory.getLogger(BenchScreenController.class);

    public ProgressBar progress;
    public Label progressLabel;
    public Button stopButton;
    public Label dailyEarn;
    public Label monthlyEarn;
    public Label annualEarn;
    public ProgressIndicator progressLabelIndicator;
    public FlowPane earnMoreText;
    public FlowPane runningBenchText;
    public VBox cpuGpuPercentPane;
    public Label gpuEarnLabel;
    public Label cpuEarnLabel;
    public VBox noGpuInfoPane;
    public BrowserHyperlink noGpuLink;
    public FlowPane noGpuMessagePane;
    public VBox zeroBenchPane;

    /**
     * Replaced on every start, so a restart orphans the previous run.
     */
    BenchmarkAll benchmark;

    /**
     * Decides what the single stopButton does next. Every change to it is paired with the button's
     * new text.
     */
    ButtonAction curAction = ButtonAction.Stop;

    enum ButtonAction {
        Stop,
        Restart,
        StartEarning
    }

    /**
     * Called by FXMLLoader after field injection, so the benchmark starts as soon as the screen
     * loads.
     */
    @FXML
    private void initialize() {
        getLogger().info("UI: initialize");

        startBench();

        getLogger().info("UI: initialize done");
    }

    /**
     * Resets every result pane and clears earlier no-GPU advice before a new run. setNoGpuAdvice
     * only appends, so this clearing prevents duplicates after a restart.
     */
    private void startBench() {
        curAction = ButtonAction.Stop;
        stopButton.textProperty().setValue(MainApp.getResource("bench.button.stop"));

        benchmark = new BenchmarkAll();

        progressLabelIndicator.visibleProperty().setValue(true);
        runningBenchText.setVisible(true);
        earnMoreText.setVisible(false);
        cpuGpuPercentPane.setVisible(false);
        noGpuInfoPane.setVisible(false);
        noGpuMessagePane.getChildren().clear();
        zeroBenchPane.setVisible(false);

        // Calling bind again replaces the binding from the previous run, so the labels follow the
        // new benchmark's properties.
        progress.progressProperty().bind(new Helper<>(benchmark.progress));
        progressLabel.textProperty().bind(new Helper<>(benchmark.progressString));
        // Animates the daily figure over 5000 ms at 20 frames per second, which gives 100 frames.
        DoubleCounter dayEarnCounter = new DoubleCounter(benchmark.maxDayEarn, 5000, 20);
        dailyEarn.textProperty().bind(new Helper<>(Bindings.format("$ %.2f", dayEarnCounter)));
        // Monthly and annual figures scale the animated daily value. For example, $1.50 a day
        // shows "$ 45.00" monthly and "$ 547.50" annually.
        monthlyEarn.textProperty().bind(new Helper<>(Bindings.format("$ %.2f", Bindings.multiply(dayEarnCounter, 30))));
        annualEarn.textProperty().bind(new Helper<>(Bindings.format("$ %.2f", Bindings.multiply(dayEarnCounter, 365))));

        // Yearly amounts for CPU and GPU, shown in whole dollars without animation.
        cpuEarnLabel.textProperty().bind(new Helper<>(Bindings.format("$%.0f", Bindings.multiply(benchmark.maxDayEarnCpu, 365))));
        gpuEarnLabel.textProperty().bind(new Helper<>(Bindings.format("$%.0f", Bindings.multiply(benchmark.maxDayEarnGpu, 365))));

        // The thread works on this local copy, so a restart that replaces the benchmark field
        // cannot make an old thread report on the new run.
        BenchmarkAll bench = benchmark;
        new Thread(() -> {
            getLogger().info("UI: starting benchmark");
            // The log line after this only runs once start() returns, whether the benchmark
            // finished or was stopped.
            bench.start();

            getLogger().info("UI: benchmark exited");
            if (!bench.isStopped()) {
                getLogger().info("UI: benchmark complete");
                // UI changes must run on the FX thread. A stopped run skips this step, so
                // stopBench alone sets the screen.
                Platform.runLater(this::benchComplete);
            }
            else
                getLogger().info("UI: benchmark was stopped");
        }, "BenchmarkThread").start();

        WorldManager.getInstance().state.setValue(WorldManager.State.Benchmarking);
    }

    /**
     * Stops the current run and offers a restart. benchComplete is not called because the thread
     * sees isStopped.
     */
    private void stopBench() {
        getLogger().info("UI: stopBench");

        benchmark.stop();
        progressLabelIndicator.visibleProperty().setValue(false);
        runningBenchText.visibleProperty().set(false);
        earnMoreText.visibleProperty().set(true);
        curAction = ButtonAction.Restart;
        stopButton.textProperty().setValue(MainApp.getResource("button.restart"));
    }

    /**
     * Any positive total offers earning. GPU earnings show the CPU/GPU split; otherwise the no-GPU
     * advice appears. A zero total shows the zero-result pane and offers a restart.
     */
    private void benchComplete() {
        getLogger().info("UI: benchComplete");
        progressLabelIndicator.visibleProperty().setValue(false);
        runningBenchText.visibleProperty().set(false);
        earnMoreText.visibleProperty().set(true);
        if (benchmark.maxDayEarn.get() > 0) {
            if (benchmark.maxDayEarnGpu.get() > 0) {
                cpuGpuPercentPane.setVisible(true);
            } else {
                noGpuInfoPane.setVisible(true);
                // Uses advice from WorldManager when present; otherwise builds a default from
                // local resource strings.
                NoGpuAdvice noGpuAdvice = WorldManager.getInstance().getNoGpuAdvice();
                if (noGpuAdvice != null) {
                    setNoGpuAdvice(noGpuAdvice);
                } else {
                    setNoGpuAdvice(
                        new NoGpuAdvice()
                            .addLabels(MainApp.getResource("bench.complete.noGpu.2"))
                            .addHyperlink(
                                MainApp.getResource("bench.complete.noGpu.3"),
                                MainApp.getResource("url.faq.noGpuValue")
                            )
                    );
                }
            }
            curAction = ButtonAction.StartEarning;
            stopButton.textProperty().setValue(MainApp.getResource("button.startEarning"));
        } else {
            zeroBenchPane.setVisible(true);
            curAction = ButtonAction.Restart;
            stopButton.textProperty().setValue(MainApp.getResource("button.restart"));
        }
    }

    /**
     * With no stored email the user goes to the email screen first; otherwise straight to the main
     * screen.
     */
    private void startEarning() {
        getLogger().info("UI: startEarning");
        if (WorldManager.getInstance().getStorage().get().userEmail == null) {
            getLogger().info("UI: proceed to EmailScreen");
            MainApp.INST.setScreen("EmailScreen");
        } else {
            getLogger().info("UI: proceed to MainScreen");
            MainApp.INST.setScreen("MainScreen");
        }
    }

    /**
     * Dispatches on curAction.
     */
    public void stopPushed(ActionEvent actionEvent) {
        getLogger().info("UI: BenchScreenController.stopPushed:actionEvent = [" + actionEvent + "]");
        if (curAction == ButtonAction.Stop) {
            stopBench();
        } else if (curAction == ButtonAction.Restart) {
            startBench();
        } else {
            startEarning();
        }
    }

    /**
     * Entries with text become plain labels; entries without text become hyperlinks from
     * hyperlinkText and hyperlinkUrl. Bold applies to either kind. Nodes are appended to whatever
     * the pane already holds.
     */
    public void setNoGpuAdvice(NoGpuAdvice ad) {
        for (NoGpuAdvice.Entry entry : ad.entries) {
            Node node;
            if (entry.text != null) {
                node = new Label(entry.text);
                noGpuMessagePane.getChildren().add(node);
            } else {
                node = new BrowserHyperlink(entry.hyperlinkText, entry.hyperlinkUrl);
                noGpuMessagePane.getChildren().add(node);
            }
            if (entry.bold)
                node.setStyle("-fx-font-weight: bold");
        }
    }

    /**
     * Standalone preview. Loading the FXML runs initialize, which starts a real benchmark. The
     * test then forces a total of 1 with no GPU earnings, which shows the no-GPU pane. The sample
     * advice is appended after the advice benchComplete already added.
     */
    public static class Test extends Application {
        @Override public void start(Stage primaryStage) throws Exception {
            try {
                FXMLLoader loader = MainApp.createLoader("BenchScreen.fxml");
                BorderPane rootLayout = loader.load();
                BenchScreenController ctr = loader.getController();
                ctr.benchmark.maxDayEarn.set(1);
                ctr.benchmark.maxDayEarnCpu.set(1);
                ctr.benchComplete();

                ctr.setNoGpuAdvice(
                    new NoGpuAdvice()
                    .addLabels(
                        "bla bla bla ",
                        "ble ble ble ",
                        "bla bla bla ",
                        "ble ble ble ",
                        "bla bla bla ",
                        "ble ble ble "
                    )
                    .addHyperlink("link", "http://google.com")
                    .addEntry(new NoGpuAdvice.Entry(" Some bold ").bold())
                );

                rootLayout.setBackground(
                    new Background(new BackgroundFill(Color.WHITE, null, null)));
                {
                    Scene scene = new Scene(rootLayout);
                    primaryStage.setScene(scene);
                }

                primaryStage.show();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public static void main(String[] args) throws Exception {
            // Fixes number formatting, so "%.2f" uses a decimal point whatever the machine's
            // locale.
            Locale.setDefault(Locale.US);

            launch(args);
        }
    }

    /**
     * Makes the inherited menu handlers log under this class.
     */
    @Override Logger getLogger() {
        return logger;
    }

    /**
     * Logs the installer variables, then starts an install4j launcher application by id with the
     * arguments "-q -wait 20" without blocking. The callback only logs. An IOException is logged
     * and not rethrown.
     */
    public void menuUpdate(ActionEvent actionEvent) {
        try {
            logger.error("Installer vars: " + Variables.getInstallerVariables());
            Variables.getInstallerVariable("sys.installationDir");
            ApplicationLauncher.launchApplication("292", new String[]{"-q", "-wait", "20"}, false, new ApplicationLauncher.Callback() {
                public void exited (int exitValue) {
                    logger.info("BenchScreenController.exited:exitValue = [" + exitValue + "]");
                }
                public void prepareShutdown () {
                    logger.info("BenchScreenController.prepareShutdown:");
                }
            });
        } catch (IOException e) {
            logger.error("Update error", e);
        }

    }
}
