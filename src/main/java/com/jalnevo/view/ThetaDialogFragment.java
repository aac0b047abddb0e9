/*
 * Base of the app's framework dialogs: shows itself even after the activity saved its state.
 */
package com.jalnevo.view;

import android.app.DialogFragment;
import android.app.FragmentManager;

public class ThetaDialogFragment extends DialogFragment {

    /** Like show(), but commits even when the activity's state is already saved. */
    public void showAllowingStateLoss(FragmentManager manager) {
        manager.beginTransaction().add(this, getClass().getSimpleName()).commitAllowingStateLoss();
    }
}
