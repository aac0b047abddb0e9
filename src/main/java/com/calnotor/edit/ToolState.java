/*
 * A tool mode that builds its own view inside a given container.
 */
package com.calnotor.edit;

import android.view.View;
import android.view.ViewGroup;

public interface ToolState {

    View onCreateView(ToolStateContext stateContext, ViewGroup container);
}
