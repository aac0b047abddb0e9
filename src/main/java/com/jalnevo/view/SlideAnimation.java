/*
 * Builds 200 ms ObjectAnimators that slide a view up into place or down by its own height. The
 * SlideAnimation listener controls visibility: it shows the view at start, and Out hides it on a
 * normal finish. Each listener stores the view's x and y when created and moves the view back
 * there after an end or cancel, so repeated slides start from the same spot.
 */
package com.jalnevo.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;

public class SlideAnimation implements Animator.AnimatorListener {

    public static final long SHORT_ANIMATION = 200L;

    public static class In extends SlideAnimation {

        public static ObjectAnimator slideUp(View task) {
            ObjectAnimator a = newSlideUp(task);
            a.start();
            return a;
        }

        /**
         * Animates View.Y from baseY + height - 1 up to baseY; for y 800 and height 200, that is
         * 999 to 800.
         */
        public static ObjectAnimator newSlideUp(View task) {
            float baseY = task.getY();
            return newAnimation(task, View.Y, (baseY + task.getHeight()) - 1, baseY);
        }

        public static ObjectAnimator newAnimation(View task, Property<View, Float> property, float... values) {
            return SlideAnimation.newAnimation(new In(task), property, values);
        }

        public In(View view) {
            super(view);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            setInvisible();
            resetPosition();
        }
    }

    public static class Out extends SlideAnimation {

        public static ObjectAnimator slideDown(View task) {
            ObjectAnimator a = newSlideDown(task);
            a.start();
            return a;
        }

        /**
         * Animates View.Y from baseY down by the view's height; for example, 800 to 1000 for a
         * 200-pixel view.
         */
        public static ObjectAnimator newSlideDown(View task) {
            float baseY = task.getY();
            return newAnimation(task, View.Y, baseY, baseY + task.getHeight());
        }

        public static ObjectAnimator newAnimation(View task, Property<View, Float> property, float... values) {
            return SlideAnimation.newAnimation(new Out(task), property, values);
        }

        /**
         * Animator calls onAnimationEnd after onAnimationCancel. This flag makes that end call
         * keep the view visible, and it is cleared there.
         */
        private boolean cancelled;

        public Out(View view) {
            super(view);
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
            setVisible();
            resetPosition();
        }

        /**
         * After a normal finish, the view is hidden and moved back to its start y, ready for the
         * next slide-in.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            if (cancelled) {
                cancelled = false;
            } else {
                setInvisible();
            }
            resetPosition();
        }
    }

    public static ObjectAnimator newAnimation(SlideAnimation listener, Property<View, Float> property, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(listener.getView(), property, values);
        animator.addListener(listener);
        animator.setDuration(SHORT_ANIMATION);
        return animator;
    }

    private final View view;
    private final float x;
    private final float y;

    /**
     * The position is captured here, so the listener must be built before the animation moves the
     * view, as the factory methods do.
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
        resetPosition();
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    protected View getView() {
        return view;
    }

    protected void resetPosition() {
        view.setX(x);
        view.setY(y);
    }

    protected void setVisibility(int visibility) {
        view.setVisibility(visibility);
    }

    protected void setVisible() {
        setVisibility(View.VISIBLE);
    }

    protected void setInvisible() {
        setVisibility(View.INVISIBLE);
    }

}
