/*
 * An ImageView that carries a checked flag and exposes it as the state_checked drawable state, so
 * state-list drawables can react to it. setChecked and toggle change the flag and rebuild the
 * drawable state.
 */
package com.pelvilia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

public class CheckableImageView extends ImageView implements Checkable {

    private static final int[] CHECKED_STATE = new int[]{android.R.attr.state_checked};
    private boolean checked = false;

    public CheckableImageView(Context context) {
        super(context, null);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested beyond the caller's extraSpace, so mergeDrawableStates has
        // room to write state_checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(
                    drawableState, CHECKED_STATE);
        }
        return drawableState;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        // Refreshes only on a real change, so repeated calls with the same value skip the
        // drawable-state rebuild.
        if (this.checked != checked) {
            this.checked = checked;
            refreshDrawableState();
        }
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
