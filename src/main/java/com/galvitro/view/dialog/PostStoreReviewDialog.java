/*
 * Dialog asking the user to post a store review. The positive button dismisses the dialog and asks
 * the shared StoreReviewStatus to launch the review for the hosting activity. The negative button
 * cancels the dialog, which reaches onCancel, so declining and any other cancel report through
 * cancelLanchStoreReview.
 */
package com.galvitro.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.jalnevo.view.ThetaDialogFragment;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.R;

public class PostStoreReviewDialog extends ThetaDialogFragment {

    /**
     * Attaches an empty arguments bundle; the dialog reads no arguments.
     */
    public static PostStoreReviewDialog newInstance() {
        PostStoreReviewDialog fragment = new PostStoreReviewDialog();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Context context = new ContextThemeWrapper(getActivity(), R.style.ThetaDialog);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(R.string.text_post_store_review);
        dialogBuilder.setPositiveButton(R.string.btn_label_review, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the review launch, and dismissAllowingStateLoss
                // avoids an exception if the activity state is already saved.
                dismissAllowingStateLoss();
                StoreReviewStatus.getInstance().storeReviewLancher(getActivity());
            }
        });
        dialogBuilder.setNegativeButton(R.string.btn_label_not_review, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling rather than dismissing routes this button through onCancel below.
                getDialog().cancel();
            }
        });
        return dialogBuilder.create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // Tells StoreReviewStatus the review was declined before the dialog is removed.
        StoreReviewStatus.getInstance().cancelLanchStoreReview();
        dismissAllowingStateLoss();
    }
}
