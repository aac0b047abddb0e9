/*
 * A tool-panel state that shows no tool: its one shared instance empties the parent, collapses the
 * parent's height to zero and returns no view.
 */
package com.calnotor.edit;

import android.view.View;
import android.view.ViewGroup;

public class BlankToolState implements ToolState {
    private static BlankToolState sSingleton = new BlankToolState();

    private BlankToolState() {
    }

    public static BlankToolState getInstance() {
        return sSingleton;
    }

    @Override
    public View onCreateView(ToolStateContext context, ViewGroup parent) {
        if (parent != null) {
            parent.removeAllViews();
            parent.getLayoutParams().height = 0;
        }
        return null;
    }
}
