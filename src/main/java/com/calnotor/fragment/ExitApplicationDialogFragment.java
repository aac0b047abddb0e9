/*
 * Builds a non-cancelable confirmation dialog whose message is the string resource id passed under
 * the "message" argument, resolved through LocalizationUtil. Pressing OK finishes the hosting
 * activity along with every activity below it in the same task.
 */
package com.calnotor.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.jalnevo.util.LocalizationUtil;
import com.calnotor.R;

/**
 * Simple application quitting dialog.
 */
public class ExitApplicationDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Bundle bundle = getArguments();
        // The arguments must have been set, or this dereferences null; a missing "message" key
        // yields 0.
        int messageResource = bundle.getInt("message");
        // Set the dialog title
        builder.setTitle(R.string.common_dialog_confirm)
                .setMessage(LocalizationUtil.getLocalizedResource(messageResource))
                .setPositiveButton(R.string.common_dialog_ok_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finishAffinity();
                    }
                })
                .setCancelable(false);
        return builder.create();
    }
}
