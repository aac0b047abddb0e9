/*
 * Host that edit states use to switch states, optionally after a delay, reach the Activity, and
 * read or set the share type.
 */
package com.calnotor.edit;

import android.app.Activity;

public interface StateContext {
    public static final long DELAY_TIME = 100;

    void setState(EditState state);
    void setStateDelay(EditState state, long delay);
    EditState getState();
    EditState getBeforeState();
    Activity getActivity();
    void setShareType(ShareType type);
    ShareType getShareType();
}
