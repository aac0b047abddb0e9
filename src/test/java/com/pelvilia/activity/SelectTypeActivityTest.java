/*
 * Checks that the select screen, given the uuid of a stored video edit, finishes at once when the
 * edit's video file is missing. It reports result code 302, deletes the stored entry and starts
 * nothing. An uuid that was never stored also finishes the screen without starting anything.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.MediaEditEntryDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectTypeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aSavedEditWhoseVideoIsGoneIsDroppedAndReported() throws Exception {
        MediaEditEntry entry = new MediaEditEntry();
        entry.mediaType = MediaType.Video;
        // The file is only named, never written, so the path the entry records does not exist.
        entry.origFilePath = new File(context.getCacheDir(), "gone.mp4").getAbsolutePath();
        MediaEditEntryDbAdapter.getInstance(context).save(entry);

        Intent intent = new Intent(context, SelectTypeActivity.class)
                .setData(Uri.fromFile(new File(entry.origFilePath))).putExtra("MediaEditEntry", entry.uuid);
        SelectTypeActivity activity = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(302, shadowOf(activity).getResultCode());
        assertNull(MediaEditEntryDbAdapter.getInstance(context).select(entry.uuid));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // an edit that is no longer stored at all closes the screen too
        SelectTypeActivity unknown = Robolectric.buildActivity(SelectTypeActivity.class,
                new Intent(intent).putExtra("MediaEditEntry", "no-such-edit")).setup().get();
        assertTrue(unknown.isFinishing());
        assertNull(shadowOf(unknown).getNextStartedActivity());
    }
}
