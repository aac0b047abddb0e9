/*
 * Singleton stamp editor for the cropped image that reuses StampEditState but draws into the crop
 * stamp overlay. Opening it shows both the crop stamp and crop text overlays and disables activity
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

public class CropStampEditState extends StampEditState {
    private static CropStampEditState sSingleton = new CropStampEditState();
    public static CropStampEditState getInstance() {
        return sSingleton;
    }

    private CropStampEditState() {}

    @Override
    public View onCreateView(StateContext stateContext, ViewGroup parentView) {

        // The parent builds the view first, so the overlays below are made visible on top of that
        // setup.
        View v = super.onCreateView(stateContext, parentView);
        final DecorationView decorationView = getDecorationView();
        if(decorationView != null){
            decorationView.setVisibility(View.VISIBLE);
        }
        // The crop text overlay is shown as well, so text already placed stays visible while
        // stamps are edited.
        DecorationView cropTextView =
                (DecorationView)getActivity().findViewById(R.id.sphere_main_crop_text);
        if(cropTextView != null){
            cropTextView.setVisibility(View.VISIBLE);
        }
        final EditMainActivity2 activity = (EditMainActivity2)stateContext.getActivity();
        // Gestures stay off until onBackClicked turns them back on.
        activity.setGestureEnabled(false);

        return v;
    }

    @Override
    public boolean onCreateOptionsMenu(final StateContext stateContext, Menu menu) {
        return super.onCreateOptionsMenu(stateContext,menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(final StateContext stateContext, Menu menu) {
        return super.onPrepareOptionsMenu(stateContext,menu);
    }

    @Override
    public boolean onMenuItemClicked(final StateContext stateContext, final MenuItem item) {
        return super.onMenuItemClicked(stateContext,item);
    }

    @Override
    public boolean onBackClicked(final StateContext stateContext, MenuItem item) {
        final EditMainActivity2 activity  = (EditMainActivity2)stateContext.getActivity();
        if(activity != null){
            activity.startShare();
            activity.setGestureEnabled(true);
            // A Handler created here posts to the current thread's looper, so the orientation
            // restore runs after this back handling and the parent's have finished.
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
        return (DecorationView)getActivity().findViewById(R.id.sphere_main_crop_stamp);
    }

    @Override
    public boolean onOutsideSingleTapped(MotionEvent e, Object extra) {
        return super.onOutsideSingleTapped(e, extra);
    }
}
