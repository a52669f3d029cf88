/*
 * Shows a multi-value progress bar turned upright so its segments fill from the bottom, with a
 * hidden indeterminate spinner centred over it. Whenever the pane's preferred width or height
 * changes, resizeChildren gives the bar swapped dimensions, rotates and shifts it into place, and
 * recentres the spinner. The bar and spinner are public, so callers add values and toggle the
 * spinner directly.
 */
package com.selmero.fx;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;
import javafx.stage.Stage;

/**
 * The progress bar rotated to vertical orientation, with a waiting indicator centered over it.
 */
public class VerticalProgress extends Pane {

    public MultiProgressBar progressBar;
    public ProgressIndicator waitingIndicator;

    public VerticalProgress() {
        this(30, 150);
    }

    public VerticalProgress(double width, double height) {
        progressBar = new MultiProgressBar();
        // -1 makes the spinner indeterminate.
        waitingIndicator = new ProgressIndicator(-1);

        progressBar.setProgress(0);
        // Min and max are pinned to the preferred size so the parent pane cannot stretch the bar
        // away from the size set in resizeChildren.
        progressBar.setMinSize(Pane.USE_PREF_SIZE, Pane.USE_PREF_SIZE);
        progressBar.setMaxSize(Pane.USE_PREF_SIZE, Pane.USE_PREF_SIZE);

        getChildren().addAll(progressBar);
        getChildren().addAll(waitingIndicator);
        // Hidden until a caller shows it, for example while data is loading.
        waitingIndicator.setVisible(false);

        // Registered before setPrefSize below, so that call sizes the children.
        prefHeightProperty().addListener((o, v1, v2) -> {
            resizeChildren();
        });
        prefWidthProperty().addListener((o, v1, v2) -> {
            resizeChildren();
        });

        setPrefSize(width, height);
    }

    private void resizeChildren() {
        // The bar is built horizontal with width and height swapped. For a 30x150 pane it is
        // 150x30; rotating -90 degrees and moving down by 150 places it in x 0..30, y 0..150, with
        // its start at the bottom.
        progressBar.setPrefSize(getPrefHeight(), getPrefWidth());
        progressBar.getTransforms().setAll(new Translate(0, getPrefHeight()), new Rotate(-90, 0, 0));
        // The spinner takes half the pane's width and is centred: for 50x200 it is 25x25 at (12.5,
        // 87.5).
        waitingIndicator.setPrefSize(getPrefWidth()/2, getPrefWidth()/2);
        waitingIndicator.setLayoutX((getPrefWidth()-waitingIndicator.getPrefWidth())/2);
        waitingIndicator.setLayoutY((getPrefHeight()-waitingIndicator.getPrefHeight())/2);
    }

    static public class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            Pane pane = new Pane();
            VerticalProgress vp = new VerticalProgress(50, 200);
            // 24 values of 0.1 sum to 2.4, so each segment is scaled to a 24th of the height; the
            // thread below pushes the count past 30, so the count badge appears.
            vp.progressBar.valuesProperty().addAll(.1, .1, .1, .1);
            for(int i=0; i<20; i++) vp.progressBar.valuesProperty().add(0.1);
            // Three columns of different sizes side by side, only the first with values.
            var box = new HBox(vp, new VerticalProgress(100, 200), new VerticalProgress(150, 300));

            // Adds another 0.1 every 200 ms, so the display keeps growing.
            Thread adder = new Thread(() -> {
                while(true) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    vp.progressBar.valuesProperty().add(0.1);
                }
            });
            // A daemon, so closing the window ends the preview.
            adder.setDaemon(true);
            adder.start();

            var scene = new Scene(box);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        static public void main(String []args) throws Exception {
           launch(args);
        }
    }
}
