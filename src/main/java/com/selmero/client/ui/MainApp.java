/*
 * JavaFX entry point. main sets the locale, a logging handler for uncaught exceptions and version
 * info. It can run a test command instead of the UI, and otherwise launches. start stores the
 * instance in INST and chooses the first screen from WorldManager's state and the stored
 * credentials. It turns closing or minimizing into hiding behind a tray icon, adds icons, and
 * shows the window unless started minimized. setScreen swaps scenes by loading FXML with the
 * shared resource bundle, and the restart methods hand over to a launcher and exit the JVM.
 */
package com.selmero.client.ui;

import com.install4j.api.launcher.ApplicationLauncher;
import com.selmero.client.config.BuildInfo;
import com.selmero.client.config.Config;
import com.selmero.client.exetools.ExecProcess;
import com.selmero.client.exetools.ExecSimple;
import com.selmero.client.logic.WorldManager;
import com.selmero.client.util.SystemHealthMonitor;
import com.selmero.common.util.I18N;
import com.selmero.common.util.Utils;
import com.selmero.fx.ComputtaHeader;

import java.awt.TrayIcon;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.util.Util;

public class MainApp extends Application {
    private static final Logger logger;

    static {
        // Set in the static block before the logger is created, so logback reads this
        // configuration file when it first initializes.
        System.setProperty("logback.configurationFile", "logback-client.xml");
        logger = LoggerFactory.getLogger(MainApp.class);
    }

    /**
     * Assigned in start; other screens call INST.setScreen, so it is null until the application
     * has started.
     */
    public static MainApp INST;

    public Stage primaryStage;

    public BorderPane rootLayout;

    public final Tray tray = new Tray();

    public boolean minimizedFlag = false;

    private static ResourceBundle bundle;

    @Override
    public void start(Stage primaryStage) {
        try {
            logger.info("UI: Starting main app...");
            INST = this;
            // The app keeps running with no window shown, because closing only hides the window
            // into the tray.
            Platform.setImplicitExit(false);
            SystemHealthMonitor.start();

            this.primaryStage = primaryStage;
            this.primaryStage.setTitle("Computta");

            // The welcome and email screens need user input, so they are shown even when the
            // minimized parameter asks otherwise.
            boolean noMinimized = false;
            // First screen: WelcomeScreen in the Initial state, MainScreen when both email and
            // password hash are stored, EmailScreen otherwise.
            if (WorldManager.getInstance().state.get() == WorldManager.State.Initial) {
                logger.warn("Disable minimized option for WelcomeScreen");
                noMinimized = true;
                setScreen("WelcomeScreen");
            } else if (WorldManager.getInstance().getStorage().get().userEmail != null &&
                    WorldManager.getInstance().getStorage().get().passHash != null) {
                setScreen("MainScreen");
            } else {
                logger.warn("Disable minimized option for EmailScreen");
                noMinimized = true;
                setScreen("EmailScreen");
            }

            // Closing and minimizing both lead to hideMainWindow, so the app stays reachable from
            // the tray.
            primaryStage.setOnCloseRequest(event -> hideMainWindow());
            primaryStage.iconifiedProperty().addListener((observable, oldValue, newValue) -> {
                if (newValue) {
                    hideMainWindow();
                }
            });

            logger.info("UI: Setting up systray...");
            setupSystray();

            //Adding the application icon in different sizes and qualities
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-16x16.png")));
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-32x32.png")));
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-96x96.png")));
            primaryStage.getIcons().add(new Image(this.getClass().getResourceAsStream("/com/selmero/client/ui/icon-1/favicon-128x128.png")));

            // Named parameters come from arguments of the form --minimized=true.
            if ("true".equals(getParameters().getNamed().get("minimized")) && !noMinimized) {
                logger.info("UI: Starting minimized");
                minimizedFlag = true;
            } else {
                logger.info("UI: Starting fullscreen");
                primaryStage.show();
            }
        } catch (Throwable e) {
            logger.error("Unexpected exception during UI start", e);
            Platform.exit();
        }
    }

    @Override
    public void stop() throws Exception {
        logger.info("UI: Application.stop()");
        tray.stop();
        super.stop();
    }

    /**
     * Launches another application through the install4j launcher, waits one second, then exits
     * the JVM. If the launch throws, this application keeps running.
     */
    public void restartNow() {
        logger.info("restartNow");
        try {
            ApplicationLauncher.launchApplication("497", new String[0], false, null);
            logger.info("Restarter is launched, exiting this application in 1 second");
            Utils.sleep(1000);
            System.exit(0);
        } catch (Exception e) {
            logger.error("Error restarting application", e);
        }
    }

    public void restartWhenMinimized() {
        logger.info("restartWhenMinimized");
        new Thread(this::restartWhenMinimizedImpl, "RestartThread").start();
    }

    /**
     * Polls once a second until the window is no longer showing. The break runs only if restartNow
     * returns, which happens when its launch failed.
     */
    private void restartWhenMinimizedImpl() {
        logger.info("Waiting for application to be minimized to restart...");
        while (true) {
            if (!primaryStage.isShowing()) {
                logger.info("Application is minimized, restarting now");
                restartNow();
                break;
            }
            Utils.sleep(1000);
        }
    }

    /**
     * The tray notice appears once: the stored flag is null until the first hide, then it is set
     * to true and saved.
     */
    private void hideMainWindow() {
        logger.info("UI: Hiding main window");
        Platform.runLater(primaryStage::hide);
        if (WorldManager.getInstance().getStorage().get().minimizedTrayNotificationShown == null) {
            logger.info("UI: Displaying onetime tray message");
            tray.displayMessage(getResource("tray.minimized.notification.title"), getResource("tray.minimized.notification.message"), TrayIcon.MessageType.INFO);
            WorldManager.getInstance().getStorage().get().minimizedTrayNotificationShown = true;
            WorldManager.getInstance().getStorage().save();
        }
    }

    /**
     * Posted to the JavaFX thread because the tray listeners call this from the AWT event thread.
     */
    public void showMainWindow() {
        logger.info("UI: Showing main window");
        Platform.runLater(() -> {
            primaryStage.show();
            primaryStage.setIconified(false);
            primaryStage.toFront();
        });
    }

    /**
     * Both the tray icon's action and a mouse click reopen the window. If tray setup fails, this
     * is logged and the app runs without a tray icon.
     */
    private void setupSystray() {
        try {
            tray.setupSystray();
            tray.getTrayIcon().addActionListener((a) -> showMainWindow());
            tray.getTrayIcon().addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    showMainWindow();
                }
            });
        } catch (Exception e) {
            logger.error("Setup of systray failed", e);
        }
    }

    /**
     * Each call loads a fresh root and scene, dropping the previous screen's nodes and controller.
     * A load failure is logged and rethrown unchecked.
     */
    public void setScreen(String sceneName) {
        logger.info("UI: Setting screen: " + sceneName);
        try {
            FXMLLoader loader = createLoader(sceneName + ".fxml");
            rootLayout = loader.load();
            rootLayout.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
            Scene scene = new Scene(rootLayout);
            primaryStage.setScene(scene);
            logger.info("UI: Setting screen done: " + sceneName);
        } catch (IOException e) {
            logger.error("UI: Setting screen error: " + sceneName, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The name is resolved relative to MainApp's package, and the bundle is attached so that %key
     * references in the FXML resolve.
     */
    public static FXMLLoader createLoader(String resourceUrl) {
        FXMLLoader loader = new FXMLLoader();
        URL resource = MainApp.class.getResource(resourceUrl);
        loader.setLocation(resource);
        loader.setResources(getResourceBundle());
        return loader;
    }

    public static String getResource(String key) {
        String s = getResourceBundle().getString(key);
        return s == null ? "" : s;
    }

    /**
     * Loaded on first use and cached for later calls.
     */
    public static ResourceBundle getResourceBundle() {
        if (bundle == null) {
            bundle = I18N.getResourceBundle();
        }
        return bundle;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public static void main(String[] args) {
        // The default locale is set first, so the locale-dependent loading that follows uses the
        // configured locale.
        Locale.setDefault(Config.INST.getLocale());

        Thread.setDefaultUncaughtExceptionHandler((t, e) -> logger.error("Uncaught exception on thread " + t, e));

        ComputtaHeader.setVersionInfo(BuildInfo.version, BuildInfo.buildTime, BuildInfo.buildHash, WorldManager.getInstance().getDeviceId());

        // When this system property is set, the command runs in place of the UI. The loop polls
        // every 200 ms until the command exits, then logs its exit code and ends the JVM.
        String run = System.getProperty("yuan.test.run");
        if (run != null) {
            logger.info("Executing test program: '" + run + "'");
            ExecProcess process = new ExecProcess(new ExecSimple(run));
            process.run("");
            while (!process.isExited()) {
                Util.sleep(200);
            }
            logger.info("Process complete with code " + process.getExitCode() + ", exitting...");
            System.exit(0);
        }

        launch(args);
    }
}
