/*
 * Menu handlers shared by screen controllers. One asks for confirmation before ending the process.
 * The others open resource-configured pages in the system browser. Subclasses override getLogger
 * so these handlers log under the subclass's logger.
 */
package com.selmero.client.ui;

import java.awt.Desktop;
import java.net.URI;
import java.util.Optional;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AbstractScreenController {
    private static final Logger logger = LoggerFactory.getLogger(AbstractScreenController.class);

    /**
     * Only the OK button ends the JVM, with status 0. Any other choice logs a cancellation and
     * returns.
     */
    public void menuExit(ActionEvent actionEvent) {
        getLogger().info("UI: menuExit");

        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initOwner(MainApp.INST.getPrimaryStage());
        alert.setTitle(MainApp.getResource("menu.exit.dialog.title"));
        alert.setHeaderText(null);
        alert.setContentText(MainApp.getResource("menu.exit.dialog.text"));
        Optional<ButtonType> ret = alert.showAndWait();
        if (ret.get() == ButtonType.OK) {
            getLogger().info("UI: menuExit: exitting");
            System.exit(0);
        } else {
            getLogger().info("UI: menuExit: cancelled");
        }
    }

    public void menuEULA(ActionEvent actionEvent) {
        getLogger().info("UI: menuEULA");
        try {
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.eula")));
        } catch (Exception e) {
            // Covers both a malformed URI and a browser launch failure. Either is rethrown
            // unchecked because the handler signature declares no exceptions.
            throw new RuntimeException(e);
        }
    }

    public void menuPrivacy(ActionEvent actionEvent) {
        getLogger().info("UI: menuPrivacy");
        try {
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.privacyPolicy")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void menuAbout(ActionEvent actionEvent) {
        getLogger().info("UI: menuAbout");
        try {
            Desktop.getDesktop().browse(new URI(MainApp.getResource("url.about")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Package-private hook. BenchScreenController overrides it so shared handlers log with its
     * class name.
     */
    Logger getLogger() {
        return logger;
    }
}
