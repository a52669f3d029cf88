/*
 * Makes a help sign, loaded from Question.fxml with this object as root and controller. On mouse
 * entry it builds a wrapping tooltip from the current tooltip text and shows it just past the
 * pane's bottom-right corner. On exit it hides that tooltip. tooltipVisible is true between an
 * entry and the following exit, so other code can bind to it. A click opens the link string in the
 * desktop browser.
 */
package com.selmero.fx;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.application.Application;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * A question sign that shows a tooltip on hover and opens its link in the browser on-click.
 */
public class Question extends Pane {
    StringProperty tooltip = new SimpleStringProperty();
    StringProperty link = new SimpleStringProperty();
    /**
     * True only while the pointer is over the sign.
     */
    BooleanProperty tooltipVisible = new SimpleBooleanProperty();

    public Question() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("Question.fxml"));
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
        setOnMouseEntered(e -> {
            tooltipVisible.set(true);
            // A new tooltip is made on every entry from the text at that moment, so changes to the
            // tooltip property show on the next hover.
            tp = new Tooltip(tooltip.get());
            tp.setPrefWidth(300);
            tp.setWrapText(true);
            Node node = (Node) e.getSource();
            // The position is the pane's bottom-right corner converted to screen coordinates plus
            // 10 pixels each way; the source node is this pane, because the handler is installed
            // on it.
            tp.show(node, node.localToScreen(getLayoutBounds()).getMaxX()+10,
                    node.localToScreen(getLayoutBounds()).getMaxY()+10);
        });
        setOnMouseExited(e -> {
            // Hides the tooltip created by the matching entry event.
            tp.hide();
            tooltipVisible.set(false);
        });
        setOnMouseClicked(e -> {
            try {
                // A null or malformed link, or a browse failure, surfaces as a RuntimeException.
                Desktop.getDesktop().browse(new URI(getLink()));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
    }
    /**
     * The tooltip from the most recent mouse entry.
     */
    Tooltip tp;

    public void setTooltip(String tooltip) {
        tooltipProperty().setValue(tooltip);
    }

    public String getTooltip() {
        return tooltipProperty().get();
    }

    public StringProperty tooltipProperty() {
        return tooltip;
    }

    public String getLink() {
        return link.get();
    }

    public StringProperty linkProperty() {
        return link;
    }

    public void setLink(String link) {
        this.link.set(link);
    }

    public boolean getTooltipVisible() {
        return tooltipVisible.get();
    }

    public BooleanProperty tooltipVisibleProperty() {
        return tooltipVisible;
    }

    /**
     * Preview application showing one sign with a long wrapped tooltip.
     */
    static public class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            Question question = new Question();
            question.setTooltip("Hello this is very long string describing our cool features to let you know how to deal with different " +
                    "aspects of running this program. The cursor over this question sign is in the form of a hand to let you know that clicking on the question " +
                    "will open a browser with detailed information.");
            question.setLink("http://google.com");
            var scene = new Scene(question);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        static public void main(String []args) throws Exception {
           launch(args);
        }
    }
}
