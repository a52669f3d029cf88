/*
 * An animated copy of another double value, for display. Each time the source changes, a shared
 * scheduler advances this property frame by frame toward the new value. It moves fast at first and
 * slower later, across ten equal time stages. Per-stage targets are precomputed from getSpeed.
 * Each frame recomputes the speed needed to reach the current stage's target by the end of that
 * stage. The change listener, the frame task and the stop logic all synchronize on the instance
 * because they share curDiff, animStarted and animTask.
 */
package com.selmero.client.ui;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ObservableDoubleValue;
import javafx.beans.value.ObservableValue;

public class DoubleCounter extends SimpleDoubleProperty {

    /**
     * One thread serves every counter, so set() and the listeners it fires run on that thread, not
     * the FX thread.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    final ObservableDoubleValue src;
    final int fps;
    // how much time the full animation of the whole interval takes
    final int animationLength;
    // stage points in [0..1]
    final double[] stageTargets = new double[10];
    // in frames
    final int framesPerStage;

    ScheduledFuture<?> animTask;

    // current diff to animate
    double curDiff;
    double curSpeed;

    long animStarted;

    boolean skipNextAnimation = false;

    public DoubleCounter(ObservableDoubleValue src, int animationLength, int fps) {
        super(src.get());
        this.src = src;
        this.fps = fps;
        this.animationLength = animationLength;

        src.addListener((observable, oldValue, newValue) -> srcValueChanged(oldValue.doubleValue(), newValue.doubleValue()));

        double tot = 0;
        for (int i = 0; i < 10; i++) {
            tot += getSpeed(i);
        }
        double sum = 0;
        for (int i = 0; i < 10; i++) {
            stageTargets[i] = sum += getSpeed(i) / tot;
        }

        // For example, 5000 ms at 20 fps gives 100 frames, or 10 per stage.
        long totFrames = animationLength * fps / 1000;
        framesPerStage = (int) (totFrames / 10L);
    }

    public DoubleCounter withNoFirstAnimation() {
        this.skipNextAnimation = true;
        return this;
    }

    /**
     * The gap is measured from the value currently displayed, so a change mid-animation restarts
     * the timing from the current value. With skipNextAnimation set, the value jumps first and the
     * gap becomes 0, so the next frame stops.
     */
    private synchronized void srcValueChanged(double oldVal, double newVal) {
        if (skipNextAnimation) {
            skipNextAnimation = false;
            set(newVal);
        }
        this.curDiff = newVal - get();
        this.animStarted = System.currentTimeMillis();

        startAnimation();
    }

    /**
     * At most one task runs. A change during an animation only updates curDiff and animStarted,
     * which the running task picks up.
     */
    private synchronized void startAnimation() {
        if (animTask == null) {
            animTask = scheduler.scheduleAtFixedRate(this::animationLoop, 0, 1000 / fps, TimeUnit.MILLISECONDS);
        }
    }

    private synchronized void stopAnimation() {
        if (animTask != null)
            animTask.cancel(true);
        animTask = null;
    }

    protected double getSpeed(int stage) {
        return (10 - stage) * (10 - stage);
    }

    /**
     * The start value is rebuilt as src - curDiff. The gap left to the stage target is then spread
     * over the frames left in that stage. For example, 1000 to 2000 over 5000 ms at 20 fps, at dur
     * 1200: stage 2 with target ≈ 1000 + 1000 × 0.647 ≈ 1647, finishing at 1500 ms, with (300 × 20
     * / 1000) + 1 = 7 frames left.
     */
    private void updateSpeed() {
        long dur = System.currentTimeMillis() - animStarted;
        if (dur >= animationLength) {
            curSpeed = 0;
        } else {
            int stage = (int) (dur * 10 / animationLength);
            double stageTarget = curDiff * stageTargets[stage];
            long stageFinish = (stage + 1) * (animationLength / 10);
            // +1 - to address rounding errors so smoothly finish the stage
            long stageFramesLeft = (stageFinish - dur) * fps / 1000L + 1;
            curSpeed = (src.get() - curDiff + stageTarget - get()) / stageFramesLeft;
        }
    }


    /**
     * Each step is capped at the source value, and the finish snaps up to it. Exceptions are
     * caught so the fixed-rate task is not suppressed by a throw.
     */
    private synchronized void animationLoop() {
        try {
            updateSpeed();

            if (curSpeed == 0) {
                stopAnimation();
                if (get() < src.get()) {
                    set(src.get());
                }
            } else {
                double newVal = get() + curSpeed;
                newVal = Math.min(newVal, src.get());
                set(newVal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static int cnt = 0;
    /**
     * Demo animating 1000 to 2000 over 5 seconds at 10 fps, printing each frame. It never exits.
     */
    public static void main(String[] args) throws Exception {
        SimpleDoubleProperty d = new SimpleDoubleProperty(1000);
        DoubleCounter dc = new DoubleCounter(d, 5000, 10);
        dc.addListener((ObservableValue<? extends Number> observable, Number oldValue, Number newValue) -> {
            System.out.printf("%d: %.8f  %8f\n", cnt++, newValue.doubleValue(), dc.curSpeed);
        });

        d.set(2000);
        Thread.sleep(10000);
        System.out.println(dc.animTask);

        while (true) {
            Thread.sleep(200);
        }
    }

}
