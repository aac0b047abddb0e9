package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.calnotor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** YouKu upload from its share screen: the upload service stand-in refuses, and the screen says so. */
@RunWith(RobolectricTestRunner.class)
public class ShareMovieActivityUploadTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private ShareMovieActivity open() {
        context.getSharedPreferences("youkuData", Context.MODE_PRIVATE).edit()
                .putString("access_token", "token").putString("file_name", "youku.MP4")
                .putString("user_name", "viewer").commit();
        return Robolectric.buildActivity(ShareMovieActivity.class,
                new Intent(context, ShareMovieActivity.class)).setup().get();
    }

    @Test
    public void uploadRefusedByTheServiceIsReported() {
        ShareMovieActivity activity = open();
        ((EditText) activity.findViewById(R.id.share_movie_title)).setText("Beach");
        ((EditText) activity.findViewById(R.id.share_movie_tags)).setText("sea,sun");
        activity.findViewById(R.id.share_movie_btn_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.share_movie_ResourceUnavailable), ShadowToast.getTextOfLatestToast());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void uploadWithoutTitleIsStoppedBeforeTheService() {
        ShareMovieActivity activity = open();
        ((EditText) activity.findViewById(R.id.share_movie_tags)).setText("sea,sun");
        activity.findViewById(R.id.share_movie_btn_upload).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.share_movie_TitleCannotBeEmpty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
