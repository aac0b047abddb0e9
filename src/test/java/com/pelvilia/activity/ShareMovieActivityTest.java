/*
 * Drives the upload form, whose state lives in the youkuData shared preferences. The stored user
 * name is shown on opening. Title and tags are checked in order, with one toast per failure, and a
 * form that passes goes on to the uploader, whose error toast is then checked with no notification
 * posted. Signing out sets the name to the literal none, and counter counts tags split on commas.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareMovieActivityTest {

    /**
     * Fills both fields and presses Upload, then drains the main looper so toasts and posted
     * results have landed before the caller reads the latest toast.
     */
    private static void upload(ShareMovieActivity activity, String title, String tags) {
        ((EditText) activity.findViewById(R.id.share_movie_title)).setText(title);
        ((EditText) activity.findViewById(R.id.share_movie_tags)).setText(tags);
        activity.findViewById(R.id.share_movie_btn_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadFormChecksItsFieldsThenReportsTheServiceAnswer() {
        Context context = RuntimeEnvironment.getApplication();
        // what ShareEditState and the sign-in screen leave behind
        context.getSharedPreferences("youkuData", Context.MODE_PRIVATE).edit()
                .putString("access_token", "token").putString("user_name", "alice")
                .putString("file_name", "/tmp/youku.MP4").commit();
        ShareMovieActivity activity = Robolectric.setupActivity(ShareMovieActivity.class);
        assertEquals("alice", ((TextView) activity.findViewById(R.id.share_movie_info)).getText().toString());

        upload(activity, "", "travel");
        assertEquals(activity.getString(R.string.share_movie_TitleCannotBeEmpty), ShadowToast.getTextOfLatestToast());
        upload(activity, "Beach", "");
        assertEquals(activity.getString(R.string.share_movie_TagsMustNotBeEmpty), ShadowToast.getTextOfLatestToast());
        // A one-letter tag falls under the two-letter minimum that the message names.
        upload(activity, "Beach", "a");
        assertEquals(activity.getString(R.string.share_movie_TagIsLessThan2Letters), ShadowToast.getTextOfLatestToast());
        // Ten two-letter tags draw the too-many-tags message; the nine in the next call pass every
        // check.
        upload(activity, "Beach", "aa,bb,cc,dd,ee,ff,gg,hh,ii,jj");
        assertEquals(activity.getString(R.string.share_movie_MoreThan10TagsSpecified), ShadowToast.getTextOfLatestToast());

        // a valid form goes to the uploader; the service can't be reached, and its error is shown
        upload(activity, "Beach", "aa,bb,cc,dd,ee,ff,gg,hh,ii");
        assertEquals(activity.getString(R.string.share_movie_ResourceUnavailable), ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());      // no upload notice
    }

    @Test
    public void signingOutForgetsTheUserName() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("youkuData", Context.MODE_PRIVATE);
        prefs.edit().putString("user_name", "alice").commit();
        ShareMovieActivity activity = Robolectric.setupActivity(ShareMovieActivity.class);
        // Tapping the user name opens a sign-out confirmation; its positive button stores the
        // string none in user_name, so the key still exists afterwards.
        activity.findViewById(R.id.share_movie_info).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", prefs.getString("user_name", null));
    }

    @Test
    public void tagsAreCountedBySeparators() {
        // The expected counts are what String.split(",") gives: trailing empty parts are dropped,
        // so a,b, counts 2; inner empty parts are kept, so a,,b counts 3; and the empty string is
        // one part.
        assertEquals(3, ShareMovieActivity.counter("a,b,c"));
        assertEquals(2, ShareMovieActivity.counter("a,b,"));
        assertEquals(3, ShareMovieActivity.counter("a,,b"));
        assertEquals(1, ShareMovieActivity.counter(""));
    }
}
