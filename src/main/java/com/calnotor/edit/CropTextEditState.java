/*
 * Singleton text editor for the cropped image that reuses TextEditState but draws into the crop
 * text overlay. Opening it shows both the crop text and crop stamp overlays and disables activity
 * gestures. Leaving through back starts sharing, re-enables gestures, and queues an orientation
 * restore before the parent's back handling runs.
 */
package com.calnotor.edit;

import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.view.DecorationView;

public class CropTextEditState extends TextEditState {
    private static CropTextEditState sSingleton = new CropTextEditState();

    public static CropTextEditState getInstance() {
        return sSingleton;
    }

    private CropTextEditState() {}

    @Override
    public View onCreateView(StateContext stateContext, ViewGroup parentView) {
        // The parent builds the view first, then the overlays are made visible.
        View v = super.onCreateView(stateContext, parentView);
        final DecorationView decorationView = getDecorationView();
        if (decorationView != null) {
            decorationView.setVisibility(View.VISIBLE);
        }

        // The crop stamp overlay is shown as well, so placed stamps stay visible while text is
        // edited.
        DecorationView cropStampView =
                (DecorationView) getActivity().findViewById(R.id.sphere_main_crop_stamp);
        if (cropStampView != null) {
            cropStampView.setVisibility(View.VISIBLE);
        }
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        // Gestures stay off until onBackClicked turns them back on.
        activity.setGestureEnabled(false);

        return v;
    }

    @Override
    public boolean onCreateOptionsMenu(final StateContext stateContext, Menu menu) {
        return super.onCreateOptionsMenu(stateContext, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final StateContext stateContext, Menu menu) {
        return super.onPrepareOptionsMenu(stateContext, menu);
    }

    @Override
    public boolean onMenuItemClicked(final StateContext stateContext, final MenuItem item) {
        return super.onMenuItemClicked(stateContext, item);
    }

    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        final EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        if (activity != null) {
            activity.startShare();
            activity.setGestureEnabled(true);
            // Posting delays the orientation restore until after this method and the parent's
            // onBackClicked return.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.returnRequestedOrientation();
                }
            });
        }
        return super.onBackClicked(stateContext, item);
    }

    @Override
    public DecorationView getDecorationView() {
        return (DecorationView) getActivity().findViewById(R.id.sphere_main_crop_text);
    }

    @Override
    public boolean onOutsideSingleTapped(MotionEvent e, Object extra) {
        return super.onOutsideSingleTapped(e, extra);
    }
}
