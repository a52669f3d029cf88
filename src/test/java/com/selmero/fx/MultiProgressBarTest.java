package com.selmero.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

@ExtendWith(ApplicationExtension.class)
class MultiProgressBarTest {
    private MultiProgressBar bar;
    private final List<Integer> tooltipIndexes = new ArrayList<>();

    @Start
    void start(Stage stage) {
        bar = new MultiProgressBar();
        bar.setPrefSize(200, 20);
        bar.setTooltipSupplier(i -> {
            tooltipIndexes.add(i);
            return null;
        });
        bar.valuesProperty().addAll(0.0, 0.5, 0.5);
        stage.setScene(new Scene(new Pane(bar)));
        stage.show();
    }

    @Test
    void tooltipIsForTheValueUnderThePointer(FxRobot robot) {
        robot.moveTo(bar.localToScreen(150, 10));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals(List.of(2), tooltipIndexes);
    }
}
