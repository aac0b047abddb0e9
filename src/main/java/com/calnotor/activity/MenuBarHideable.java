/*
 * Declares the menu bar visibility contract: query whether it shows, and hide, show or toggle it
 * with an animation listener.
 */
package com.calnotor.activity;

import android.view.animation.Animation;

public interface MenuBarHideable {
    public boolean isShowMenuBar();
    public void hideMenuBar(Animation.AnimationListener listener);
    public void showMenuBar(Animation.AnimationListener listener);
    public void showOrHideMenuBar(Animation.AnimationListener listener);
}
