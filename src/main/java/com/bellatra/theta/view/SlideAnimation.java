/*
 * Slides a view vertically with ObjectAnimator, using itself as the animator's listener to manage
 * the view's visibility and restore its position. A listener records the view's X and Y when it is
 * built, which the factories do before the animation runs, so resetPosition returns the view to
 * its resting spot. In slides a view up into place and Out slides it down out of view. Both make
 * the view visible on start; only Out hides it when it finishes normally.
 */
package com.bellatra.theta.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

public class SlideAnimation implements Animator.AnimatorListener {

    public static final long SHORT_ANIMATION = 200;
    private final View view;
    private final float x;
    private final float y;

    /**
     * The position is recorded once here, so later layout moves are not reflected in
     * resetPosition.
     */
    public SlideAnimation(View view) {
        this.view = view;
        this.x = view.getX();
        this.y = view.getY();
    }

    @Override
    public void onAnimationStart(Animator animation) {
        setVisible();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Default for a plain SlideAnimation; In and Out replace it.
        resetPosition();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    protected View getView() {
        return view;
    }

    protected void resetPosition() {
        getView().setX(x);
        getView().setY(y);
    }

    protected void setVisibility(int visibility) {
        getView().setVisibility(visibility);
    }

    protected void setVisible() {
        setVisibility(View.VISIBLE);
    }

    protected void setInvisible() {
        setVisibility(View.INVISIBLE);
    }

    public static class In extends SlideAnimation {

        public In(View view) {
            super(view);
        }

        public static ObjectAnimator newSlideUp(View view) {
            final float y = view.getY();
            // Example: y=100 and height=50 animate Y from 149 down to 100, so the view ends at its
            // resting position.
            return newAnimation(view, View.Y, y + view.getHeight() - 1, y);
        }

        public static ObjectAnimator slideUp(View view) {
            final ObjectAnimator animation = newSlideUp(view);
            animation.start();
            return animation;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // A cancelled slide-in leaves the view hidden at its resting position, because In does
            // nothing in onAnimationEnd.
            setInvisible();
            resetPosition();
        }

        public static ObjectAnimator newAnimation(View view, Property<View, Float> property,
                                                  float... values) {
            return SlideAnimation.newAnimation(new In(view), property, values);
        }
    }

    public static class Out extends SlideAnimation {

        /**
         * Animator.cancel calls onAnimationEnd after onAnimationCancel. The flag keeps that end
         * call from hiding the view, and it is cleared there so the listener behaves normally on a
         * later run.
         */
        private boolean cancelled;

        public Out(View view) {
            super(view);
        }

        public static ObjectAnimator newSlideDown(View view) {
            final float y = view.getY();
            // Example: y=100 and height=50 animate Y from 100 to 150; onAnimationEnd then hides
            // the view and moves it back to 100.
            return newAnimation(view, View.Y, y, y + view.getHeight());
        }

        public static ObjectAnimator slideDown(View view) {
            final ObjectAnimator animation = newSlideDown(view);
            animation.start();
            return animation;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (cancelled) {
                cancelled = false;
            } else {
                setInvisible();
            }
            // Runs on both paths, so the view always returns to its recorded position whether it
            // is hidden or visible.
            resetPosition();
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
            setVisible();
            resetPosition();
        }

        public static ObjectAnimator newAnimation(View view, Property<View, Float> property,
                                                  float... values) {
            return SlideAnimation.newAnimation(new Out(view), property, values);
        }
    }

    public static ObjectAnimator newAnimation(SlideAnimation animation,
                                              Property<View, Float> property, float... values) {
        // With several values, ofFloat treats them as keyframes running from the first to the
        // last.
        final ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(animation.getView(), property,
                values);
        objectAnimator.addListener(animation);
        objectAnimator.setDuration(SHORT_ANIMATION);
        return objectAnimator;
    }
}
