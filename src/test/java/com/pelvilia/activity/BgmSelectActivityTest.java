/*
 * Drives BgmSelectActivity through its two sources of music and reads back the track it returns.
 * The sample source lists bundled tracks with the search bar hidden, while the device source lists
 * audio rows of the media store, filtered by the search query. A row's select button finishes the
 * screen with the source type and a Bgm as extras. The last two tests make each new media player
 * assert on a call its state does not allow, then cycle the screen through pause and resume
 * holding a track that cannot be opened.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.robolectric.RuntimeEnvironment;

import com.calnotor.R;
import com.pelvilia.edit.BgmType;
import com.pelvilia.model.Bgm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BgmSelectActivityTest {

    @Test
    public void sampleMusicIsListedAndTheChosenTrackIsReturned() {
        Context context = RuntimeEnvironment.getApplication();
        // as BgmMainState opens it
        Intent intent = new Intent(context, BgmSelectActivity.class)
                .putExtra(BgmType.class.getName(), BgmType.SAMPLE);
        BgmSelectActivity activity = Robolectric.buildActivity(BgmSelectActivity.class, intent).setup().get();
        // Runs the work queued on the main looper so the list is filled before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.search_layout).getVisibility());
        ListView list = activity.findViewById(R.id.bgm_list);
        assertEquals(8, list.getAdapter().getCount());
        // The ListView gets no layout pass here, so its row views are made on demand before
        // getChildAt is used.
        shadowOf(list).populateItems();
        View row = list.getChildAt(2);
        assertEquals("Infinite Sky", ((TextView) row.findViewById(R.id.item_title)).getText().toString());

        row.findViewById(R.id.select_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BgmType.SAMPLE, result.getSerializableExtra(BgmType.class.getName()));
        Bgm bgm = result.getParcelableExtra(Bgm.class.getName());
        // The third sample row carries id 3.
        assertEquals(3, bgm.id);
        // a sample file of the expansion file (the sample list is made once a process, in the first test's folder)
        assertEquals("obb/hash1_infinite_sky_finalmix.m4a", new File(bgm.uri.getPath()).getParentFile().getName() + "/" + bgm.uri.getLastPathSegment());
    }

    @Test
    public void deviceMusicIsSearchedByArtistAndTheChosenTrackIsReturned() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Two device tracks are copied from the stub media file so each row points at an existing
        // file, and each is tagged with a title and an artist.
        for (String[] track : new String[][]{{"Morning", "Ana"}, {"Evening", "Ben"}}) {     // the device's music, with its tags
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), track[0] + ".m4a");
            file.getParentFile().mkdirs();
            Files.copy(new File("stubs/obb-media/hash1_infinite_sky_finalmix.m4a").toPath(), file.toPath());
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Audio.Media.TITLE, track[0]);
            values.put(MediaStore.Audio.Media.ARTIST, track[1]);
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        }
        // No type extra is passed here; the My Music button is what switches the screen to the
        // device source.
        BgmSelectActivity activity = Robolectric.buildActivity(BgmSelectActivity.class,
                new Intent(context, BgmSelectActivity.class)).setup().get();
        activity.findViewById(R.id.mymusic_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_layout).getVisibility());
        ListView list = activity.findViewById(R.id.bgm_list);
        assertEquals(2, list.getAdapter().getCount());
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("ben", false);
        shadowOf(Looper.getMainLooper()).idle();
        // Only Evening by Ben remains in the list.
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.select_button).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BgmType.MYMUSIC, result.getSerializableExtra(BgmType.class.getName()));
        Bgm bgm = result.getParcelableExtra(Bgm.class.getName());
        // The second inserted row got id 2, and the returned Bgm points at that row's content URI,
        // not at the file path.
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 2), bgm.uri);
    }

    @Test
    public void aLaunchTrackThatCannotBeOpenedLeavesNoPlayerToPauseOrResume() {
        // a device's player throws when paused or started before it is prepared
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        Context context = RuntimeEnvironment.getApplication();
        // The launch track's file was never written, and it is handed in as the Bgm extra together
        // with the SAMPLE type.
        Bgm gone = new Bgm(1, Uri.fromFile(new File(context.getFilesDir(), "gone.m4a")), "Gone", "Ana");
        Intent intent = new Intent(context, BgmSelectActivity.class)
                .putExtra(BgmType.class.getName(), BgmType.SAMPLE)
                .putExtra(Bgm.class.getName(), gone);
        ActivityController<BgmSelectActivity> controller = Robolectric.buildActivity(BgmSelectActivity.class, intent).setup();

        // The test passes only if pausing and resuming makes no call on an unprepared player.
        controller.pause().resume();
    }

    @Test
    public void aClickedTrackThatCannotBeOpenedLeavesNoPlayerToPauseOrResume() throws Exception {
        // a device's player throws when paused or started before it is prepared
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Morning.m4a");
        file.getParentFile().mkdirs();
        Files.copy(new File("stubs/obb-media/hash1_infinite_sky_finalmix.m4a").toPath(), file.toPath());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        file.delete();     // deleted since the media store listed it
        ActivityController<BgmSelectActivity> controller = Robolectric.buildActivity(BgmSelectActivity.class,
                new Intent(context, BgmSelectActivity.class).putExtra(BgmType.class.getName(), BgmType.MYMUSIC)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.bgm_list);
        shadowOf(list).populateItems();
        // Clicking the row, with its adapter id, tries to open the deleted file.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));

        // This is the same pause and resume check as for the launch track, here after an open that
        // failed from a click.
        controller.pause().resume();
    }
}
