/*
 * Makes a hyperlink that opens its target string in the desktop browser when clicked and shows
 * that target as a tooltip. The action and hover handlers are installed by init from every
 * constructor. The tooltip is created on the first mouse entry and is bound to the target
 * property, so later setTarget calls change its text.
 */
package com.selmero.fx;

import java.awt.Desktop;
import java.net.URI;

import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Tooltip;
import javafx.stage.Stage;

/**
 * This hyperlink class extends standard hyperlink with the functionality of opening the browser
 * on-click.
 */
public class BrowserHyperlink extends Hyperlink {
    /**
     * Holds the link destination as text; it is parsed as a URI only when the link is clicked.
     */
    private final StringProperty target = new SimpleStringProperty();
    /**
     * Set to true once the tooltip exists, so later hovers do not create another one.
     */
    boolean tooltipSet;

    public BrowserHyperlink() { init(); }

    public BrowserHyperlink(String text) {
        super(text);
        init();
    }

    public BrowserHyperlink(String text, String target){
        super(text);
        this.target.set(target);
        init();
    }

    void init() {
        // A null target makes a click do nothing; a malformed URI or a failed browse call is
        // rethrown unchecked on the FX thread.
        setOnAction((ActionEvent event) -> {
            try {
                if(target.get() == null) return;
                Desktop.getDesktop().browse(new URI(target.get()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        setOnMouseEntered(e -> {
            if(!tooltipSet) {
                var tooltip = new Tooltip();
                tooltip.textProperty().bind(target);
                setTooltip(tooltip);
                tooltipSet = true;
            }
        });
    }

    public String getTarget() {
        return target.get();
    }

    public StringProperty targetProperty() {
        return target;
    }

    public void setTarget(String target) {
        this.target.set(target);
    }

    /**
     * Preview application showing a single link.
     */
    static public class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            BrowserHyperlink link = new BrowserHyperlink("A Link");
            link.setTarget("http://ya.ru");
            var scene = new Scene(link);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        static public void main(String []args) throws Exception {
           launch(args);
        }
    }
}
