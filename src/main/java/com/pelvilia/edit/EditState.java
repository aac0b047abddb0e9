/*
 * Defines the contract each editing screen state implements: building its menu view inside a
 * parent, handling back, menu-item and view clicks, options-menu hooks, height changes and exit.
 * The nested interfaces are optional extras a state may also implement, as BgmMainState does with
 * ViewOrientation.
 */
package com.pelvilia.edit;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bellatra.theta.movie.PrimeRenderer;

public interface EditState {

    void init();

    View onCreateView(StateContext stateContext, ViewGroup parent);

    void onExit(StateContext stateContext);

    boolean onCreateOptionsMenu(StateContext stateContext, Menu menu);

    boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu);

    boolean onBackClicked(StateContext stateContext, MenuItem menuItem);

    boolean onMenuItemClicked(StateContext stateContext, MenuItem menuItem);

    void onViewClicked(StateContext stateContext, View view);

    void onHeightChanged(StateContext stateContext, int originalHeight, int viewHeight);

    interface ViewOrientation {
        void changeCorner(StateContext stateContext, int orientation);

        /**
         * Returns the height the state's menu needs; BgmMainState ignores the orientation
         * argument.
         */
        float getViewHeight(StateContext stateContext, int orientation);
    }

    interface OnRendererDragMove {
        void onRendererScrollBegin(StateContext stateContext, PrimeRenderer renderer);
    }

    interface ObjectTappable {
        boolean singleTapped(StateContext stateContext, Object tappable);
        void longTapped(StateContext stateContext, Object tappable);
    }
}
