/*
 * Lays out four vertical progress columns from SharesMonitor.fxml: GPU, CPU, devices and friends,
 * each with a help sign. After loading, it draws a thin routed line from each column to a common
 * point below the devices column. startShare animates a small circle along one of those lines and
 * removes it at the end. The exception handler is passed to each column's bar, and the resource
 * bundle supplies the markup's text. Every constructor ends in the three-argument one.
 */
package com.selmero.fx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.animation.PathTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.VLineTo;
import javafx.stage.Stage;
import javafx.util.Duration;

public class SharesMonitor extends AnchorPane {
    /**
     * These public fields are filled by the loader from matching ids in the markup; initialize
     * replaces the four paths with computed ones.
     */
    public VerticalProgress gpuProgress;
    public VerticalProgress cpuProgress;
    public VerticalProgress devicesProgress;
    public VerticalProgress friendsProgress;
    public Question questionGPU;
    public Question questionCPU;
    public Question questionDevices;
    public Question questionFriends;
    public Path gpuPath;
    public Path cpuPath;
    public Path devicesPath;
    public Path friendsPath;
    public Label cpuLabel;
    public Label gpuLabel;
    /**
     * Also drives getAnimationLengthMs.
     */
    private int animationLength = 4;                   //seconds to move the share
    //distance between x position of the progress bar and the vertical path to the hline under progresses
    private int vPathBarDistance = 20;
    private int bottomHLineDistance = 20;               //vertical distance under devices progress
    /**
     * Length of the final downward segment past the meeting line, along which shares leave.
     */
    private int outPathLen = 20;
    /**
     * The same blue is used for the lines and, without the alpha suffix, for the moving circles.
     */
    private Color pathColor = Color.valueOf("#55add0ff");
    private Color shareColor = Color.valueOf("#55add0");
    private double pathWidth = 0.5;
    private Consumer<Throwable> exceptionHandler;

    public SharesMonitor() {
        this(null);
    }

    public SharesMonitor(ResourceBundle resourceBundle) {
        this(resourceBundle, null);
    }

    public SharesMonitor(ResourceBundle resourceBundle, Consumer<Throwable> exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("SharesMonitor.fxml"));
        // Lets the markup resolve localized text; a null bundle is passed through as is.
        fxmlLoader.setResources(resourceBundle);
        fxmlLoader.setRoot(this);
        fxmlLoader.setController(this);

        try {
            fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }

    /**
     * The loader calls this during load, after the fields are filled, so the layout positions and
     * preferred sizes read here come from the markup.
     */
    @FXML public void initialize() {
        // Layout errors inside any column's bar then reach this monitor's handler.
        gpuProgress.progressBar.setExceptionHandler(exceptionHandler);
        cpuProgress.progressBar.setExceptionHandler(exceptionHandler);
        devicesProgress.progressBar.setExceptionHandler(exceptionHandler);
        friendsProgress.progressBar.setExceptionHandler(exceptionHandler);

        // Example: devices at layoutY 50 with prefHeight 150 puts the shared horizontal line at 50
        // + 150 + 20 = 220.
        double bottomHLineY = devicesProgress.getLayoutY() + devicesProgress.getPrefHeight() + bottomHLineDistance;
        // Every route meets here, 20 to the right of the devices column's left edge.
        double meetPointX = devicesProgress.getLayoutX() + 20;

        {// evaluate gpu path
            double x = gpuProgress.getLayoutX();
            //shares start at 1/4 of the bar height and go left
            double y = gpuProgress.getLayoutY() + gpuProgress.getPrefHeight() / 4;
            List<PathElement> pe = new ArrayList<>();
            // Example: GPU at (200, 50), 150 tall, with meet point x 120. The route starts at
            // (200, 87.5), goes left to x 180, down to y 220, across to x 120, then down to y 240.
            pe.add(new MoveTo(x, y));
            pe.add(new HLineTo(x - vPathBarDistance));
            pe.add(new VLineTo(bottomHLineY));
            pe.add(new HLineTo(meetPointX));
            pe.add(new VLineTo(bottomHLineY + outPathLen));
            // Replaces any path the markup supplied with this computed route.
            gpuPath = new Path(pe);
            gpuPath.setStrokeWidth(pathWidth);
            gpuPath.setStroke(pathColor);
            getChildren().add(gpuPath);
            // Sent to the back so the lines run beneath the columns and signs.
            gpuPath.toBack();
        }

        {// cpu path
            // Same route as the GPU line, starting from the CPU column.
            double x = cpuProgress.getLayoutX();
            double y = cpuProgress.getLayoutY() + cpuProgress.getPrefHeight() / 4;
            List<PathElement> pe = new ArrayList<>();
            pe.add(new MoveTo(x, y));
            pe.add(new HLineTo(x - vPathBarDistance));
            pe.add(new VLineTo(bottomHLineY));
            pe.add(new HLineTo(meetPointX));
            pe.add(new VLineTo(bottomHLineY + outPathLen));
            cpuPath = new Path(pe);
            cpuPath.setStrokeWidth(pathWidth);
            cpuPath.setStroke(pathColor);
            getChildren().add(cpuPath);
            cpuPath.toBack();
        }

        {// devices path
            // Same route again, starting from the devices column itself.
            double x = devicesProgress.getLayoutX();
            double y = devicesProgress.getLayoutY() + devicesProgress.getPrefHeight() / 4;
            List<PathElement> pe = new ArrayList<>();
            pe.add(new MoveTo(x, y));
            pe.add(new HLineTo(x - vPathBarDistance));
            pe.add(new VLineTo(bottomHLineY));
            pe.add(new HLineTo(meetPointX));
            pe.add(new VLineTo(bottomHLineY + outPathLen));
            devicesPath = new Path(pe);
            devicesPath.setStrokeWidth(pathWidth);
            devicesPath.setStroke(pathColor);
            getChildren().add(devicesPath);
            devicesPath.toBack();
        }

        {// friends path
            // Same route, starting from the friends column.
            double x = friendsProgress.getLayoutX();
            double y = friendsProgress.getLayoutY() + friendsProgress.getPrefHeight() / 4;
            List<PathElement> pe = new ArrayList<>();
            pe.add(new MoveTo(x, y));
            pe.add(new HLineTo(x - vPathBarDistance));
            pe.add(new VLineTo(bottomHLineY));
            pe.add(new HLineTo(meetPointX));
            pe.add(new VLineTo(bottomHLineY + outPathLen));
            friendsPath = new Path(pe);
            friendsPath.setStrokeWidth(pathWidth);
            friendsPath.setStroke(pathColor);
            getChildren().add(friendsPath);
            friendsPath.toBack();
        }
    }

    /**
     * size is the circle's radius. The work is posted to the FX thread, so callers on other
     * threads can use this. Each call animates its own circle, so several shares can travel at
     * once, and each circle is removed when its run ends.
     */
    public void startShare(Path p, double size) {
        Platform.runLater(() -> {
            Circle circle = new Circle(size, shareColor);
            PathTransition anim = new PathTransition(Duration.seconds(animationLength), p, circle);
            getChildren().add(circle);
            anim.setOnFinished(e -> getChildren().remove(circle));
            anim.play();
        });
    }

    /**
     * Get the length of the animation of the share in milliseconds
     */
    public int getAnimationLengthMs() {
        // Example: 4 seconds returns 4000.
        return animationLength * 1000;
    }

    /**
     * Preview application showing the monitor with default texts.
     */
    static public class Test extends Application {
        @Override
        public void start(Stage primaryStage) throws Exception {
            SharesMonitor monitor = new SharesMonitor();
            var scene = new Scene(monitor);
            primaryStage.setScene(scene);
            primaryStage.show();
        }

        static public void main(String []args) throws Exception {
            launch(args);
        }
    }
}
