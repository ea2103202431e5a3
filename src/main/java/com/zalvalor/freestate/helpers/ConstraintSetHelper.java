/*
 * Builds a ConstraintSet one constraint at a time and then applies it to a ConstraintLayout. The
 * constructor starts from an empty set and stores a container view id, which the full-row and
 * full-screen helpers use as the bounding view. The public layout methods record sizes and
 * connections into the shared set, several of them through private helpers. Nothing changes on
 * screen until applyToLayout is called, optionally with an animated transition. A size of 0 in a
 * ConstraintSet means match-constraint, so such views stretch between their connections.
 */
package com.zalvalor.freestate.helpers;

import android.transition.TransitionManager;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public class ConstraintSetHelper {

    private ConstraintSet set;

    private int container;

    public ConstraintSetHelper(int container) {
        set = new ConstraintSet();
        this.container = container;
    }

    /**
     * Sets both heights to 0 and ties view's top and bottom to those of aboveView, so the two
     * share the same vertical extent.
     */
    public void layoutViewAboveView(int view, int aboveView) {
        set.constrainHeight(view, 0);
        set.constrainHeight(aboveView, 0);
        set.connect(view, ConstraintSet.BOTTOM, aboveView, ConstraintSet.BOTTOM);
        set.connect(view, ConstraintSet.TOP, aboveView, ConstraintSet.TOP);
    }

    public void layoutViewWithTopBound(int view, int boundedView) {
        set.connect(view, ConstraintSet.TOP, boundedView, ConstraintSet.TOP);
    }

    public void layoutViewMargin(int view, int position, int value) {
        set.setMargin(view, position, value);
    }

    /**
     * Uses width for both dimensions, so the view becomes a width-by-width square whose right edge
     * aligns with boundedView's right edge.
     */
    public void layoutViewWithRightBound(int view, int boundedView, int width) {
        set.constrainWidth(view, width);
        set.constrainHeight(view, width);
        set.connect(view, ConstraintSet.RIGHT, boundedView, ConstraintSet.RIGHT);

    }
    /**
     * Same square sizing, but here the right edge meets boundedView's left edge, which places the
     * view just to its left.
     */
    public void layoutViewWithRightBound2(int view, int boundedView, int width) {
        set.constrainWidth(view, width);
        set.constrainHeight(view, width);
        set.connect(view, ConstraintSet.RIGHT, boundedView, ConstraintSet.LEFT);

    }
    public void layoutViewWithBottomBound(int view, int boundedView) {
        // The bottom is pinned with a fixed margin of 150. ConstraintSet margins are in pixels,
        // not dp.
        set.connect(view, ConstraintSet.BOTTOM, boundedView, ConstraintSet.BOTTOM, 150);
    }

    /**
     * Links the two views to each other in both directions, which forms a horizontal chain between
     * leftBound and rightBound. With both widths at 0 they share the space, split evenly by
     * default.
     */
    private void layoutViewNextToView(int leftView, int rightView, int leftBound, int rightBound) {
        set.constrainWidth(leftView, 0);
        set.constrainWidth(rightView, 0);
        set.connect(leftView, ConstraintSet.LEFT, leftBound, ConstraintSet.LEFT);
        set.connect(leftView, ConstraintSet.RIGHT, rightView, ConstraintSet.LEFT);
        set.connect(rightView, ConstraintSet.RIGHT, rightBound, ConstraintSet.RIGHT);
        set.connect(rightView, ConstraintSet.LEFT, leftView, ConstraintSet.RIGHT);
    }

    private void layoutThumb(int thumb) {
        set.constrainWidth(thumb, 0);
    }

    private void layoutViewOccupyingAllHeight(int view, int topBound, int bottomBound) {
        set.constrainHeight(view, 0);
        set.connect(view, ConstraintSet.TOP, topBound, ConstraintSet.TOP);
        set.connect(view, ConstraintSet.BOTTOM, bottomBound, ConstraintSet.BOTTOM);
    }

    private void layoutViewOccupyingAllRow(int view, int leftBound, int rightBound) {
        set.constrainWidth(view, 0);
        set.connect(view, ConstraintSet.LEFT, leftBound, ConstraintSet.LEFT);
        set.connect(view, ConstraintSet.RIGHT, rightBound, ConstraintSet.RIGHT);
    }
    private void layoutViewOccupyingAllRow2(int view, int leftBound, int rightBound) {
        set.constrainWidth(view, 0);
        set.connect(view, ConstraintSet.LEFT, leftBound, ConstraintSet.LEFT);
        set.connect(view, ConstraintSet.RIGHT, rightBound, ConstraintSet.RIGHT);
    }

    public void layoutTwoViewsOccupyingAllRow(int leftView, int rightView) {
        layoutViewNextToView(leftView, rightView, container, container);
    }

    public void layoutViewAllContainerHeight(int view, int constraint) {
        layoutViewOccupyingAllHeight(view, constraint, constraint);
    }

    public void layoutViewAllContainerWide(int view, int constraint) {
        layoutViewOccupyingAllRow(view, constraint, constraint);
    }

    public void setDimensions(int id, int w, int h) {
        set.constrainWidth(id, w);
        set.constrainHeight(id, h);
    }

    /**
     * beginDelayedTransition has to run before applyTo so that the layout change is captured and
     * animated.
     */
    public void applyToLayout(ConstraintLayout layout, boolean animate) {
        if (animate) TransitionManager.beginDelayedTransition(layout);
        set.applyTo(layout);
    }

    /**
     * Width spans the container, the top aligns with the container's top, and the bottom aligns
     * with its bottom less the 150-pixel margin. Height is left as it was already set.
     */
    public void layoutViewFullScreen(int view) {
        layoutViewAllContainerWide(view, container);
        layoutViewWithTopBound(view, container);
        layoutViewWithBottomBound(view, container);
    }
}
