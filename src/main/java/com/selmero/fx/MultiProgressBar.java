/*
 * Draws a list of values as adjacent coloured segments inside one progress bar instead of a single
 * fill. The custom skin rebuilds every segment on each layout pass, and any change to the values
 * list requests a new layout. Mouse handlers on the control ask the skin which segment is under
 * the pointer. They then show the tooltip that a supplier returns for that value's index.
 * Exceptions thrown during layout go to an optional handler, or are printed when no handler is
 * set.
 */
package com.selmero.fx;

import com.sun.javafx.collections.ObservableListWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.beans.property.ListProperty;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Skin;
import javafx.scene.control.Tooltip;
import javafx.scene.control.skin.ProgressBarSkin;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.scene.text.TextBoundsType;
import javafx.scene.transform.Transform;

public class MultiProgressBar extends ProgressBar {
    /**
     * The number control that is showed on top of multiprogress bar to show the how many progress
     * bars are inside, when it can't be decided by color only.
     */
    static class Number extends StackPane {
        /**
         * Displays a count as text centred over a white circle.
         */
        int num;
        Circle circle;
        public Number(int num) {
            this.num = num;
            setAlignment(Pos.CENTER);
            circle = new Circle(30, Color.WHITE);
            Text text = new Text(num+"");
            text.setBoundsType(TextBoundsType.VISUAL);
            getChildren().setAll(circle, text);
        }

        @Override
        protected void layoutChildren() {
            // Keeps the circle's diameter equal to the pane's current width.
            circle.setRadius(getWidth()/2);
            super.layoutChildren();
        }
    }
    class MyProgressSkin extends ProgressBarSkin {
        MultiProgressBar multiProgressBar;
        public MyProgressSkin(MultiProgressBar control) {
            super(control);
            this.multiProgressBar = control;
            // Any change to the list contents requests a layout, and layoutChildren then rebuilds
            // the segments.
            control.valuesProperty().addListener((ListChangeListener<Double>) c -> {
                getSkinnable().requestLayout();
            });
        }

        /**
         * Rebuilt on every layout pass, in left-to-right order; getBarUnder searches this list.
         */
        List<Node> bars = new ArrayList<Node>();
        Number number;
        /**
         * Every segment is drawn at least this wide, but curX still advances by the true width, so
         * very small segments overlap the next one.
         */
        double minBarWidth = 10;
        /**
         * Only the first 30 values get segments; when there are more, a Number shows the full
         * count.
         */
        int maxEntries = 30;
        @Override
        protected void layoutChildren(double x, double y, double w, double h) {
            try {
                super.layoutChildren(x, y, w, h);
                // Drops the previous pass's segments and count badge before building new ones.
                getChildren().removeAll(bars);
                getChildren().remove(number);
                bars.clear();
                List<Double> vals = new ArrayList<>(multiProgressBar.valuesProperty().subList(0, Math.min(maxEntries, multiProgressBar.valuesProperty().size())));

                double curX = x;
                double sum = vals.stream().mapToDouble(d -> d).sum();
                // Scales down only when the values sum to more than 1. For example, 0.5, 0.5, 0.5
                // on w=90 gives scale 2/3 and three bars of 30 each. Values 0.2 and 0.3 on w=100
                // give bars of 20 and 30 and leave 50 empty.
                double scale = sum > 1 ? 1 / sum : 1;
                int valIdx = -1;
                for (double val : vals) {
                    valIdx++;
                    // Zero values get no bar; each bar keeps the index of its value.
                    if (val == 0) continue; //skip zero entries
                    double width = w * val * scale;
                    StackPane myBar = new StackPane();
                    myBar.getStyleClass().setAll("bar");
                    // Stores the value's index so a bar maps back to the right value even when
                    // zeros were skipped: values 0.2, 0, 0.3 give bars tagged 0 and 2.
                    myBar.setUserData(valIdx);
                    myBar.resizeRelocate(curX, y, Math.max(width, minBarWidth), h);
                    curX += width;
                    bars.add(myBar);
                }
                getChildren().addAll(bars);

                // Tests the full list size, not the truncated copy, so 35 values draw 30 bars and
                // a badge reading 35.
                if (multiProgressBar.valuesProperty().size() > maxEntries) {
                    number = new Number(multiProgressBar.valuesProperty().size());
                    // The badge is 60% of the preferred height. Moving to its centre, rotating 90
                    // degrees and moving back turns it about its own centre, which offsets a -90
                    // degree rotation such as the one VerticalProgress applies.
                    double numWidth = multiProgressBar.getPrefHeight() * 0.6;
                    number.getTransforms().add(Transform.translate(numWidth / 2, numWidth / 2));
                    number.getTransforms().add(Transform.rotate(90, 0, 0));
                    number.getTransforms().add(Transform.translate(-numWidth / 2, -numWidth / 2));
                    // Centred using the control's preferred size rather than the layout area
                    // passed in.
                    number.resizeRelocate((multiProgressBar.getPrefWidth() - numWidth) / 2,
                            (multiProgressBar.getPrefHeight() - numWidth) / 2,
                            numWidth,
                            numWidth);
                    getChildren().add(number);
                }
            }catch(Exception e) {
                // The exception is not rethrown, so a failing pass leaves whatever children were
                // already added.
                if (exceptionHandler == null) e.printStackTrace();
                else exceptionHandler.accept(e);
            }
        }

        /**
         * Returns the value index of the first bar containing the point, or -1 when none does.
         */
        public int getBarUnder(double x, double y) {
            // When bars overlap because of the minimum width, the earlier bar wins.
            for(int i=0; i<bars.size(); i++)
                if(bars.get(i).getBoundsInParent().contains(x, y)) return (Integer) bars.get(i).getUserData();
            return -1;
        }
    }

    /**
     * Starts as an empty list; the skin reads it on every layout.
     */
    public final ListProperty<Double> values = new SimpleListProperty<>(new ObservableListWrapper<>(new ArrayList<>()));
    /**
     * The default supplier returns null, which means no tooltip is shown.
     */
    Function<Integer, Tooltip> tooltipSupplier = i -> null;
    private Consumer<Throwable> exceptionHandler;

    public MultiProgressBar() {
        // Entering and moving share one handler, so a tooltip appears without waiting for a move.
        setOnMouseMoved(event -> mouseMoved(event));
        setOnMouseEntered(event -> mouseMoved(event));
        setOnMouseExited(event -> hideTooltip(event));
    }
    Tooltip curTooltip;
    /**
     * Index of the value whose tooltip is showing; -1 means none.
     */
    int curTooltipIdx = -1;

    private void hideTooltip(MouseEvent event) {
        if(curTooltip != null) curTooltip.hide();
        curTooltip = null;
        curTooltipIdx = -1;
    }

    private void mouseMoved(MouseEvent event) {
        // Relies on the skin created by createDefaultSkin.
        var skin = (MyProgressSkin) getSkin();
        int idx = skin.getBarUnder(event.getX(), event.getY());
        // Staying over the same segment, or moving between gaps where both indexes are -1, keeps
        // the current tooltip instead of recreating it.
        if(idx==curTooltipIdx) return; //shortcut if tt is already in place
        hideTooltip(event);
        curTooltipIdx = idx;
        if(idx>=0) {
            // The supplier is asked once each time the pointer enters a different segment. The
            // tooltip appears 8 pixels right of and below the pointer, in screen coordinates.
            curTooltip = tooltipSupplier.apply(idx);
            if(curTooltip!=null) {
                Node node = (Node)event.getSource();
                Point2D screenMouse = node.localToScreen(event.getX(), event.getY());
                curTooltip.show(node, screenMouse.getX()+8, screenMouse.getY()+8);
            }
        }
    }

    public ObservableList<Double> getValues() {
        return values.get();
    }

    public ListProperty<Double> valuesProperty() {
        return values;
    }

    public void setValues(ObservableList<Double> values) {
        this.values.set(values);
    }

    /**
     * Set the supplier of the tooltip for the specific index of the progress bar. Returns null for
     * the "no tooltip" case
     * @param tooltipSupplier
     */
    public void setTooltipSupplier(Function<Integer, Tooltip> tooltipSupplier) {
        this.tooltipSupplier = tooltipSupplier;
    }

    @Override
    protected Skin<?> createDefaultSkin() {
        return new MyProgressSkin(this);
    }

    /**
     * A null handler makes layout errors print their stack trace instead.
     */
    public void setExceptionHandler(Consumer<Throwable> exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }
}
