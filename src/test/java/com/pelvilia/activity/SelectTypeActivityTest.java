package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.pelvilia.edit.EditType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SelectTypeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aVideoFromTheLibraryOpensInTheEditorAsACrop() throws Exception {
        Uri clip = Uri.fromFile(VideoTestClips.equirectangular(context));
        // as the library screen opens an equirectangular clip
        Intent intent = new Intent(context, SelectTypeActivity.class).setData(clip)
                .putExtra("create_image_time", "2026/12/16 08:00");
        SelectTypeActivity activity = Robolectric.buildActivity(SelectTypeActivity.class, intent).setup().get();

        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {       // thumbnails are made on a worker first
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(VideoEditMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(clip, next.getData());
        assertEquals(EditType.CROP, next.getSerializableExtra(EditType.class.getName()));
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, next.getFlags());
        assertEquals("2026/12/16 08:00", next.getStringExtra("create_image_time"));
    }

    @Test
    public void aSavedEditWhoseVideoIsGoneIsDroppedAndReported() throws Exception {
        MediaEditEntry entry = new MediaEditEntry();
        entry.mediaType = MediaType.Video;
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
