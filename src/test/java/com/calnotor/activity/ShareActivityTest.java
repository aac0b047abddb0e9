/*
 * Drives the share screen with the intent a movie preview sends: a video MIME type, the movie's
 * URI as the stream extra, and the video share type as an int ordinal. One test checks two things.
 * The menu must have one row per video target string. Its last row, labelled with the catch-all
 * text, must open the system chooser wrapping a send intent that carries the same URI. The other
 * test checks that a null URI makes the screen finish during setup.
 */
package com.calnotor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.R;
import com.calnotor.edit.ShareType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Share, opened by the movie previews with the saved movie. */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    private static Intent shareIntent(Context context, Uri movie) {
        // as TimelapseMoviePreviewActivity builds it
        Intent intent = new Intent(context, ShareActivity.class);
        intent.setType("video/mp4");
        intent.putExtra(Intent.EXTRA_STREAM, movie);
        // The share type travels as its ordinal, so the activity has to read it back as an int
        // under the same parameter name; reordering the enum's values changes which type a given
        // ordinal means.
        intent.putExtra(ShareType.getParamName(), ShareType.VIDEO.ordinal());
        return intent;
    }

    @Test
    public void listsTheVideoTargetsAndSendsTheMovieToTheChosenApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File movie = new File(context.getCacheDir(), "timelapse.mp4");
        // Copies a real MP4 from the app's raw resources into the cache so the file URI points at
        // a readable movie; REPLACE_EXISTING keeps a rerun in the same sandbox from failing on an
        // earlier copy.
        Files.copy(new File("src/main/res/raw/tutorial_1.mp4").toPath(), movie.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent(context, Uri.fromFile(movie))).setup().get();

        LinearLayout menu = share.findViewById(R.id.id_share_menu);
        String[] targets = context.getResources().getStringArray(R.array.share_text_array_video);
        assertEquals(targets.length, menu.getChildCount());
        // The catch-all entry is expected as the last child, index length minus one: with four
        // target strings it is child 3.
        LinearLayout others = (LinearLayout) menu.getChildAt(targets.length - 1);
        assertEquals(context.getString(R.string.share_others),
                ((TextView) others.findViewById(R.id.share_icon_text)).getText().toString());

        others.findViewById(R.id.share_button).performClick();
        // getNextStartedActivity takes the earliest started intent, so the chooser must be the
        // first thing the screen starts after setup.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(movie), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withoutAMovieItCloses() {
        Context context = RuntimeEnvironment.getApplication();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shareIntent(context, null)).setup().get();
        assertTrue(share.isFinishing());
    }
}
