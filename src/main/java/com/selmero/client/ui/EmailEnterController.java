/*
 * Drives the login screen. initialize pre-fills the stored email. loginPressed runs authenticate
 * on a new thread so the network calls stay off the JavaFX thread. authenticate shows its progress
 * and any failure through status panes, with every change posted back through Platform.runLater.
 * It connects, validates the email, logs in, then saves the email and returned password hash to
 * storage. After a successful login, loginPressed picks the next screen from whether any miner
 * results are stored.
 */
package com.selmero.client.ui;

import com.selmero.client.logic.WorldManager;
import com.selmero.common.model.exceptions.IncorrectPasswordException;
import com.selmero.common.model.exceptions.NoSuchUserException;
import com.selmero.common.util.NoObfuscate;

import java.io.IOException;
import java.net.URL;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

import org.apache.commons.validator.routines.EmailValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoObfuscate
public class EmailEnterController extends AbstractScreenController {
    private static final Logger logger = LoggerFactory.getLogger(EmailEnterController.class);

    public TextField emailTextField;
    public PasswordField passwordField;

    /**
     * connectingMsg and checkingEmailMsg show progress. Each of the other five panes reports one
     * kind of failure; authenticate hides them all when it starts and shows at most one.
     */
    public FlowPane connectingMsg;
    public FlowPane checkingEmailMsg;
    public FlowPane cantConnectMessage;
    public FlowPane wrongEmailFormatMsg;
    public FlowPane unregisteredEmailMsg;
    public FlowPane incorrectPasswordMsg;
    public FlowPane serverErrorMsg;

    public Button loginButton;

    /**
     * Selecting the whole password on focus lets new typing replace it. The focus request is
     * queued with runLater so that it runs only after this method has returned.
     */
    @FXML
    private void initialize() {
        logger.info("UI: initialize");
        passwordField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                passwordField.selectAll();
            }
        });
        String curMail = WorldManager.getInstance().getStorage().get().userEmail;
        if (curMail != null) {
            emailTextField.setText(curMail);
            emailTextField.selectAll();
        }
        Platform.runLater(emailTextField::requestFocus);
        logger.info("UI: initialize done");
    }

    /**
     * Runs off the JavaFX thread, so every visibility change is posted with runLater. Returns true
     * only after a login succeeded and its credentials were saved.
     */
    private boolean authenticate() {
        logger.info("UI: authenticate: start");

        Platform.runLater(() -> {
            cantConnectMessage.setVisible(false);
            wrongEmailFormatMsg.setVisible(false);
            unregisteredEmailMsg.setVisible(false);
            incorrectPasswordMsg.setVisible(false);
            serverErrorMsg.setVisible(false);

            connectingMsg.setVisible(true);
        });
        logger.info("UI: authenticate: connecting");
        // The finally block hides the connecting message whether the connection succeeded or
        // failed.
        try {
            WorldManager.getInstance().getService().initConnect();
        } catch (Exception e) {
            logger.error("Can't connect to server", e);
            Platform.runLater(() -> cantConnectMessage.setVisible(true));
            return false;
        } finally {
            Platform.runLater(() -> connectingMsg.setVisible(false));
        }

        Platform.runLater(() -> checkingEmailMsg.setVisible(true));
        try {
            // The email is trimmed and lowercased before it is validated, sent and stored, so
            // different spellings of the same address map to one account.
            String email = emailTextField.getText().trim().toLowerCase();
            logger.info("UI: authenticate: Checking email '" + email + "' and pass");
            if (!EmailValidator.getInstance().isValid(email)) {
                logger.info("UI: authenticate: Invalid email '" + email + "'");
                Platform.runLater(() -> wrongEmailFormatMsg.setVisible(true));
                return false;
            }

            // Failures are mapped to panes: NoSuchUserException shows the unregistered message,
            // IncorrectPasswordException the wrong-password message, and any other Throwable the
            // server-error message.
            String passHash = WorldManager.getInstance().getService().loginWithPlainPassword(email, passwordField.getText());

            // The email and hash are saved together, which lets MainApp open MainScreen directly
            // on the next start.
            WorldManager.getInstance().getStorage().get().userEmail = email;
            WorldManager.getInstance().getStorage().get().passHash = passHash;
            WorldManager.getInstance().getStorage().save();
            logger.info("UI: authenticate: success!");

            return true;
        } catch (NoSuchUserException e) {
            logger.warn(e.getMessage());
            Platform.runLater(() -> unregisteredEmailMsg.setVisible(true));
            return false;
        } catch (IncorrectPasswordException e) {
            logger.warn(e.getMessage());
            Platform.runLater(() -> incorrectPasswordMsg.setVisible(true));
            return false;
        } catch (Throwable throwable) {
            logger.error("Unexpected login result", throwable);
            Platform.runLater(() -> serverErrorMsg.setVisible(true));
            return false;
        } finally {
            Platform.runLater(() -> checkingEmailMsg.setVisible(false));
        }
    }

    /**
     * Demo mode moves to the main screen with no connection or login.
     */
    public void proceedWithDemoPressed(ActionEvent actionEvent) {
        logger.info("proceedWithDemoPressed");
        MainApp.INST.setScreen("MainScreen");
    }

    /**
     * On success the user goes to BenchScreen if no miner results are stored yet, otherwise to
     * MainScreen. A failed login leaves the screen as it is, showing its message.
     */
    public void loginPressed(ActionEvent actionEvent) {
        logger.info("UI: loginPressed");
        new Thread(() -> {
            if (authenticate()) {
                if (WorldManager.getInstance().getStorage().get().minerResults.isEmpty()) {
                    logger.info("UI: proceed to BenchScreen");
                    Platform.runLater(() -> MainApp.INST.setScreen("BenchScreen"));
                } else {
                    logger.info("UI: proceed to MainScreen");
                    Platform.runLater(() -> MainApp.INST.setScreen("MainScreen"));
                }
            }
        }).start();
    }

    /**
     * Enter in the email field moves on to the password field.
     */
    public void emailTextAction(ActionEvent actionEvent) {
        logger.info("UI: emailTextAction");
        passwordField.requestFocus();
    }

    /**
     * Enter in the password field acts like the login button.
     */
    public void onPasswordFieldAction(ActionEvent actionEvent) {
        logger.info("UI: onPasswordFieldAction");
        loginPressed(actionEvent);
    }

    @Override
    Logger getLogger() {
        return logger;
    }

    /**
     * Stand-alone launcher for this screen alone. Unlike MainApp.createLoader, it sets no resource
     * bundle on the loader.
     */
    public static class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            try {
                FXMLLoader loader = new FXMLLoader();
                URL resource = MainApp.class.getResource("EmailScreen.fxml");
                loader.setLocation(resource);
                BorderPane rootLayout = loader.load();
                rootLayout.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
                Scene scene = new Scene(rootLayout);
                primaryStage.setScene(scene);
                primaryStage.show();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public static void main(String[] args) throws Exception {
            Application.launch(args);
        }
    }
}
