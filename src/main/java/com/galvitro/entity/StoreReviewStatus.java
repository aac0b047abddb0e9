/*
 * Keeps a counter of review-worthy actions and the app revision the user last reviewed in private
 * shared preferences, and uses them to decide when to show a store review dialog. init must run
 * once before getInstance, which otherwise returns null. Each storeReviewDeal call raises and
 * saves the counter. showStoreReviewDeal shows the dialog once the counter reaches the limit.
 * Launching the store or cancelling records the revision as reviewed, which stops further prompts.
 */
package com.galvitro.entity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.galvitro.view.dialog.PostStoreReviewDialog;
import com.calnotor.R;
import com.calnotor.utils.FAUtil;

public class StoreReviewStatus {

    /**
     * Counter threshold: the dialog can appear only from the tenth recorded action on.
     */
    private final int MAX_EXPORT = 10;
    private int currentRevision = 0;
    private final int appRevision = 1;
    private int reviewRevision;
    private int count;
    private final SharedPreferences sharedPreferences;
    private static StoreReviewStatus storeReviewStatus;

    public static final String SHARED_PREFERENCE_FILE_NAME = "RICOH_THETA";
    public static final String SHARED_PREFERENCE_KEY_STORE_CURRENT_REVISION = "SHARED_PREFERENCE_KEY_STORE_CURRENT_REVISION";
    public static final String SHARED_PREFERENCE_KEY_STORE_REVIEW_REVISION = "SHARED_PREFERENCE_KEY_STORE_REVIEW_REVISION";
    public static final String SHARED_PREFERENCE_KEY_STORE_COUNT = "SHARED_PREFERENCE_KEY_STORE_COUNT";

    private StoreReviewStatus(Context context) {
        sharedPreferences = context.getSharedPreferences(
                SHARED_PREFERENCE_FILE_NAME, Activity.MODE_PRIVATE);
        // Defaults to 0 when nothing is stored, so a first install counts as an older revision and
        // its counter is reset.
        currentRevision = sharedPreferences.getInt(SHARED_PREFERENCE_KEY_STORE_CURRENT_REVISION, currentRevision);
        checkReviewVersion();

        // The new revision is saved only after checkReviewVersion has compared the old one, and
        // count is read last so it picks up a reset to 0.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREFERENCE_KEY_STORE_CURRENT_REVISION, appRevision);
        editor.commit();
        count = sharedPreferences.getInt(SHARED_PREFERENCE_KEY_STORE_COUNT,0);
    }

    public static void init(Context context) {
        if (storeReviewStatus == null) {
            storeReviewStatus = new StoreReviewStatus(context);
        }
    }

    public static StoreReviewStatus getInstance() {
        return storeReviewStatus;
    }
    public void reviewDone(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(SHARED_PREFERENCE_KEY_STORE_REVIEW_REVISION, appRevision);
        editor.commit();
    }
    private void checkReviewVersion(){
        if (currentRevision < appRevision) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt(SHARED_PREFERENCE_KEY_STORE_COUNT,0);
            editor.commit();
        }
    }

    public void storeReviewLancher(Activity activity){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(activity.getString(R.string.prefix_store_review_link)));
        intent.setPackage(activity.getString(R.string.play_store_package_name));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No store app available to handle the review link.
        }
        // Marked as reviewed even when no store app handled the intent, so the prompt is not
        // repeated.
        reviewDone();
    }
    public void cancelLanchStoreReview(){
        reviewDone();
    }

    public void storeReviewDeal(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Pre-increment keeps the stored value equal to the in-memory count.
        editor.putInt(SHARED_PREFERENCE_KEY_STORE_COUNT, ++count);
        editor.commit();
    }

    public void showStoreReviewDeal(Activity activity){
        reviewRevision = sharedPreferences.getInt(SHARED_PREFERENCE_KEY_STORE_REVIEW_REVISION,0);
        // Example: with no review stored (0 < 1) and count 10, the dialog shows; once reviewDone
        // stores 1, it no longer shows for this revision.
        if (reviewRevision < appRevision && count >= MAX_EXPORT) {
            FAUtil.sendEvent("store_review");
            PostStoreReviewDialog.newInstance().showAllowingStateLoss(activity.getFragmentManager());
        }
    }
}
