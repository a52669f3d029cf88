/*
 * Keeps a double property trailing a source value, so that each rise in the source shows up as
 * many small random additions at random times within a window. The constructor starts at the
 * source's current value and listens for changes. Each change cancels pending additions, measures
 * the gap from the current value to the new source value, splits it with disperseValue and
 * schedules every piece on one shared scheduler thread. Each scheduled piece checks, under the
 * object's lock, that its batch is still the current one before adding its amount.
 */
package com.selmero.client.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableDoubleValue;

import org.apache.commons.lang3.tuple.Pair;

// follows src, applying each increase as random increments spread over time
public class DoubleRandomizer extends SimpleDoubleProperty {

    /**
     * A single thread is shared by every instance, so pieces from all instances are applied one at
     * a time.
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    final ObservableDoubleValue src;
    double minIncrement;
    double maxIncrement;
    /**
     * Cap on pieces per change; once it is reached, disperseValue scales up the pieces already
     * drawn instead of drawing more.
     */
    int maxNum = 10_000;
    /**
     * Width of the window, in milliseconds, from which each piece's delay is drawn.
     */
    int targetTimeFrame;

    transient Random rnd = new Random();
    transient List<ScheduledFuture<?>> curIncTasks = new ArrayList<>();

    public DoubleRandomizer(ObservableDoubleValue src, double minIncrement, double maxIncrement, int targetTimeFrame) {
        super(src.get());
        this.src = src;
        this.minIncrement = minIncrement;
        this.maxIncrement = maxIncrement;
        this.targetTimeFrame = targetTimeFrame;
        src.addListener(((observable, oldValue, newValue) -> srcValueChanged(oldValue.doubleValue(), newValue.doubleValue())));
    }

    private synchronized void srcValueChanged(double o, double n) {
        for (ScheduledFuture<?> task : curIncTasks) {
            // An increment already running but not yet applied is skipped below, as its amount is
            // part of the gap spread again.
            task.cancel(false);
        }
        // The fresh list identifies this batch: a task adds its amount only while curIncTasks is
        // still this same list object.
        curIncTasks = new ArrayList<>();
        List<ScheduledFuture<?>> batch = curIncTasks;

        // The gap is taken from the displayed value rather than the old source value, so amounts
        // cancelled before they were applied are spread again. If the source falls to or below the
        // displayed value the gap is not positive, no pieces are made, and the value stays where
        // it is.
        List<Pair<Long, Double>> incs = disperseValue(n - get(), targetTimeFrame, minIncrement, maxIncrement, maxNum, rnd);

        for (Pair<Long, Double> inc : incs) {
            curIncTasks.add(scheduler.schedule(() -> {
                synchronized (this) {
                    if (curIncTasks == batch) set(get() + inc.getRight());
                }
            }, inc.getLeft(), TimeUnit.MILLISECONDS));
        }
    }

    // neededIncrement disperse randomly in timeFrame
    public static List<Pair<Long, Double>> disperseValue(double neededIncrement, long timeFrame, double minInc, double maxInc, int maxNum, Random rnd) {
        double origVal = neededIncrement;
        List<Pair<Long, Double>> ret = new ArrayList<>();
        // Each piece is a random size in [minInc, maxInc), clipped to what remains. For example,
        // with 25 needed and pieces 1 to 10, draws of 8, 9 and 9 become 8, 9 and 8, so the pieces
        // add up to the full gap.
        while (neededIncrement > 0) {
            double inc = Math.min(neededIncrement, minInc + rnd.nextDouble() * (maxInc - minInc));
            // Random.nextInt throws for a bound of zero or less, so timeFrame must be at least 1.
            long delay = rnd.nextInt((int) timeFrame);

            if (ret.size() >= maxNum) {
                // Example: 100000 needed, and after 10000 pieces averaging 5.5 there is 45000
                // left. Then coef is 100000 / 55000, about 1.82, which scales the drawn pieces up
                // to sum to the full amount.
                double coef = origVal / (origVal - neededIncrement);
                ret.replaceAll(p -> Pair.of(p.getLeft(), p.getRight() * coef));
                break;
            }
            ret.add(Pair.of(delay, inc));
            neededIncrement -= inc;
        }

        return ret;
    }

    /**
     * Demo that raises a plain property by 100 every second and prints each random step as it is
     * applied.
     */
    public static void main(String[] args) throws Exception {
        SimpleDoubleProperty p = new SimpleDoubleProperty();
        DoubleRandomizer p1 = new DoubleRandomizer(p, 1, 10, 3000);

        p1.addListener((ChangeListener<Number>) (q, o, n) -> System.out.printf("+%.1f\t%.1f\n", n.doubleValue() - o.doubleValue(), n.doubleValue()));

        for (int i = 0; i < 10; i++) {
            System.out.println("### " + p.get() + " -> " + (p.get() + 100));
            p.set(p.get() + 100);
            Thread.sleep(1000);
        }


    }


}
