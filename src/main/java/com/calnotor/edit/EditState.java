/*
 * Contract for one screen state of the edit activity. A state builds its view into a parent,
 * drives the options menu and reacts to back, menu and view clicks. It also handles height changes
 * and supplies the gesture listener to use. The nested interfaces are extra callbacks for long
 * taps and for replacing stamps.
 */
package com.calnotor.edit;

import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public interface EditState {
    interface ObjectTappable {
        void longTapped(StateContext context, Object obj);
    }

    interface ObjectMove {
        void modifyStamps(StateContext context, Object oldStamp, Object newStamp);
    }

    void init();

    View onCreateView(StateContext context, ViewGroup parent);

    void onExit(StateContext context);

    boolean onCreateOptionsMenu(StateContext context, Menu menu);

    boolean onPrepareOptionsMenu(StateContext context, Menu menu);

    boolean onBackClicked(StateContext context, MenuItem item);

    boolean onMenuItemClicked(StateContext context, MenuItem item);

    void onViewClicked(StateContext context, View v);

    void onHeightChanged(StateContext context, int base, int current);

    GestureDetector.OnGestureListener getOnGestureListener(StateContext context);
}
