package com.jalnevo.view;

import android.app.DialogFragment;
import android.app.FragmentManager;

/**
 * Base of the app's dialogs; they may be shown from callbacks that arrive after the activity has
 * saved its state.
 */
public class ThetaDialogFragment extends DialogFragment {

    /**
     * Shows the dialog like show(), but commits allowing state loss: if the activity is being
     * saved, the dialog is simply not restored afterwards.
     */
    public void showAllowingStateLoss(FragmentManager manager) {
        manager.beginTransaction()
                .add(this, getClass().getSimpleName())
                .commitAllowingStateLoss();
    }
}
