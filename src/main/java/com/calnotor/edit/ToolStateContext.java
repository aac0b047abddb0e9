/*
 * Host for tool modes: it switches the active ToolState, exposes the decoration view and Activity,
 * and handles taps outside an item.
 */
package com.calnotor.edit;

import android.app.Activity;
import android.view.MotionEvent;

import com.calnotor.view.DecorationView;

public interface ToolStateContext {
    void setToolState(ToolState state);

    ToolState getToolState();

    DecorationView getDecorationView();

    Activity getActivity();

    boolean onOutsideSingleTapped(MotionEvent e, Object decoItem);
}
