package com.selmero.client.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selmero.client.logic.WorldManager;
import com.selmero.client.service.StandInServer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleStringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class ScreensTest {
    private Stage stage;

    @Start
    void start(Stage stage) {
        this.stage = stage;
    }

    private <T> T show(FxRobot robot, String fxml) {
        FXMLLoader loader = MainApp.createLoader(fxml);
        robot.interact(() -> {
            try {
                stage.setScene(new Scene(loader.<Parent>load()));
                stage.show();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return loader.getController();
    }

    @Test
    void eachScreenLoadsWithItsController(FxRobot robot) {
        Map<String, Class<?>> screens = Map.of(
                "WelcomeScreen.fxml", WelcomeScreenController.class,
                "EmailScreen.fxml", EmailEnterController.class,
                "MainScreen.fxml", MainScreenController.class,
                "SmartSettings.fxml", SmartSettingsController.class,
                "BenchScreen.fxml", BenchScreenController.class);
        screens.forEach((fxml, controller) -> assertInstanceOf(controller, show(robot, fxml)));
    }

    @Test
    void wrongEmailFormatShowsOnlyItsMessage(FxRobot robot) throws Exception {
        try (StandInServer server = new StandInServer()) {
            EmailEnterController ctrl = show(robot, "EmailScreen.fxml");
            robot.clickOn(ctrl.emailTextField).write("not-an-email").type(KeyCode.ENTER);
            assertTrue(ctrl.passwordField.isFocused());

            robot.clickOn(ctrl.loginButton);
            WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS,
                    () -> ctrl.wrongEmailFormatMsg.isVisible() && !ctrl.checkingEmailMsg.isVisible());
            WaitForAsyncUtils.waitForFxEvents();
            for (var pane : List.of(ctrl.connectingMsg, ctrl.checkingEmailMsg, ctrl.cantConnectMessage,
                    ctrl.unregisteredEmailMsg, ctrl.incorrectPasswordMsg, ctrl.serverErrorMsg)) {
                assertFalse(pane.isVisible());
            }
        }
    }

    @Test
    void stopThenRestartKeepsNewBenchmarkRunning(FxRobot robot) throws Exception {
        try (StandInServer server = new StandInServer()) {
            BenchScreenController ctrl = show(robot, "BenchScreen.fxml");
            // the first benchmark's miner is running
            WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> ProcessHandle.current().descendants()
                    .anyMatch(p -> p.info().arguments().map(a -> String.join(" ", a).contains("XmrCl.java")).orElse(false)));
            robot.interact(() -> {
                ctrl.stopPushed(null);
                ctrl.stopPushed(null);
            });
            Thread.sleep(1000);
            WaitForAsyncUtils.waitForFxEvents();
            assertEquals(BenchScreenController.ButtonAction.Stop, ctrl.curAction);
            assertTrue(ctrl.runningBenchText.isVisible());
            robot.interact(() -> ctrl.stopPushed(null));
        }
    }

    @Test
    void helperReadsDelegateWithoutListeners() {
        SimpleStringProperty delegate = new SimpleStringProperty("old");
        Helper<String> helper = new Helper<>(delegate);
        delegate.set("new");
        assertEquals("new", helper.getValue());
    }

    @Test
    void powerRadioStoresPlan(FxRobot robot) {
        MainScreenController ctrl = show(robot, "MainScreen.fxml");
        robot.clickOn(ctrl.radio50);
        WorldManager wm = WorldManager.getInstance();
        assertFalse(wm.getMiningPlan().isSmart());
        assertEquals(0.5, wm.getMiningPlan().getSimplePower());
    }
}
