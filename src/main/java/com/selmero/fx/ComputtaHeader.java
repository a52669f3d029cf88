/*
 * Builds a header pane from ComputtaHeader.fxml, with this object as both root and controller. The
 * version text and its tooltip come from static fields. Those fields are shared by every header
 * and filled by setVersionInfo. The label text is fixed when the header is constructed, while the
 * tooltip text is read on the first mouse entry.
 */
package com.selmero.fx;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.application.Application;
import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

public class ComputtaHeader extends BorderPane {
    /**
     * Static and shared by every instance; call setVersionInfo before constructing a header or the
     * label shows these defaults.
     */
    private static String version= "v0.0";
    private static String tooltip= "Not set";
    public Label /*FXML*/ versionLabel;

    /**
     * Example: ver "1.2" makes the label text "v1.2", and the tooltip gets four lines: version,
     * date, hash and device id.
     */
    public static void setVersionInfo(String ver, String buildDate, String gitHash, String deviceId) {
        version = "v"+ ver;
        tooltip = "Version: " + ver + "\n"+
                "Date: "+ buildDate +"\n"+
                "Hash: " + gitHash + "\n"+
                "Device ID: " + deviceId;
    }

    public ComputtaHeader() {
        // Loading with this as controller fills versionLabel from the markup before the label text
        // is set.
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("ComputtaHeader.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        versionLabel.setText(version);
        // The tooltip is installed lazily on the first entry, so a setVersionInfo call made after
        // construction but before any hover still shows.
        this.setOnMouseEntered(e -> initialize());
    }

    boolean inited;
    private void initialize() {
        if(!inited) {
            versionLabel.setTooltip(new Tooltip(tooltip));
            inited = true;
        }
    }

    /**
     * Opens the fixed brand page; a browse failure is rethrown unchecked.
     */
    public void computtaLinkClick(/*FXML*/ Event event) {
        try {
            Desktop.getDesktop().browse(new URI("http://brand-home.example"));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static public class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            var c = new ComputtaHeader();
            var scene = new Scene(c);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        static public void main(String []args) throws Exception {
           launch(args);
        }
    }
}
