package com.pelvilia.edit;

import android.app.Activity;

/**
 * Host of the video edit state machine (the video counterpart of com.calnotor.edit.StateContext,
 * whose setState takes the photo EditState). States switch to one another through setState.
 */
public interface StateContext {
    public static final long DELAY_TIME = 100;

    void setState(EditState state);
    void setStateDelay(EditState state, long delay);
    EditState getState();
    Activity getActivity();
    Editable getEditable();
    EditType getEditType();
    void setEditType(EditType type);
}
