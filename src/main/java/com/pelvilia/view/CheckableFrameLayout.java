/*
 * A FrameLayout that keeps a checked flag, shows it to drawables as android's state_checked, and
 * passes each change down to its Checkable descendants. Every change goes through setChecked,
 * which toggle also calls. Only a real change of value notifies the listener, pushes the value to
 * descendants and refreshes the drawable state. That refresh calls back into
 * onCreateDrawableState, which merges CHECKED_STATE while the flag is true.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.FrameLayout;

public class CheckableFrameLayout extends FrameLayout implements Checkable {
    private static final int[] CHECKED_STATE = { android.R.attr.state_checked };
    private boolean checked = false;

    private OnCheckedChangeListener mListener = null;

    interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableFrameLayout v, boolean isChecked);
    }

    public CheckableFrameLayout(Context context) {
        super(context, null);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CheckableFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to append state_checked.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked())
            mergeDrawableStates(drawableState, CHECKED_STATE);
        return drawableState;
    }

    public void setChecked(boolean checked) {
        // Setting the current value again does nothing: no listener call, no propagation and no
        // redraw.
        if (this.checked != checked) {
            this.checked = checked;
            // The listener runs before descendants are updated and before the drawable state is
            // refreshed.
            if (mListener != null)
                mListener.onCheckedChanged(this, checked);

            setCheckedRecursively(this, checked);
            refreshDrawableState();
        }
    }

    /**
     * The ViewGroup test comes first, so this layout is never handed back to setChecked. Any
     * nested ViewGroup that is also Checkable only has its own descendants set.
     */
    private static void setCheckedRecursively(View v, boolean checked) {
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                setCheckedRecursively(((ViewGroup) v).getChildAt(i), checked);
            }
        } else if (v instanceof Checkable) {
            ((Checkable) v).setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Change the checked state of the view to the inverse of its current state
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.mListener = listener;
    }
}
