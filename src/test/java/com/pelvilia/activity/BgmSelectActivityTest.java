package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BgmSelectActivityTest {

    @Test
    public void sampleMusicIsListedAndTheChosenTrackIsReturned() {
        Context context = RuntimeEnvironment.getApplication();
        // as BgmMainState opens it
        Intent intent = new Intent(context, BgmSelectActivity.class)
                .putExtra(BgmType.class.getName(), BgmType.SAMPLE);
        BgmSelectActivity activity = Robolectric.buildActivity(BgmSelectActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, activity.findViewById(R.id.search_layout).getVisibility());
        ListView list = activity.findViewById(R.id.bgm_list);
        assertEquals(8, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        View row = list.getChildAt(2);
        assertEquals("Infinite Sky", ((TextView) row.findViewById(R.id.item_title)).getText().toString());

        row.findViewById(R.id.select_button).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BgmType.SAMPLE, result.getSerializableExtra(BgmType.class.getName()));
        Bgm bgm = result.getParcelableExtra(Bgm.class.getName());
        assertEquals(3, bgm.id);
        // a sample file of the expansion file (the sample list is made once a process, in the first test's folder)
        assertEquals("obb/hash1_infinite_sky_finalmix.m4a", new File(bgm.uri.getPath()).getParentFile().getName() + "/" + bgm.uri.getLastPathSegment());
    }

    @Test
    public void deviceMusicIsSearchedByArtistAndTheChosenTrackIsReturned() {
        Context context = RuntimeEnvironment.getApplication();
        MatrixCursor music = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA});
        music.addRow(new Object[]{11L, "Morning", "Ana", "morning.m4a", "/sdcard/Music/morning.m4a"});
        music.addRow(new Object[]{12L, "Evening", "Ben", "evening.m4a", "/sdcard/Music/evening.m4a"});
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {    // the device's music
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) { return music; }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        BgmSelectActivity activity = Robolectric.buildActivity(BgmSelectActivity.class,
                new Intent(context, BgmSelectActivity.class)).setup().get();
        activity.findViewById(R.id.mymusic_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_layout).getVisibility());
        ListView list = activity.findViewById(R.id.bgm_list);
        assertEquals(2, list.getAdapter().getCount());
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("ben", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).populateItems();
        list.getChildAt(0).findViewById(R.id.select_button).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(BgmType.MYMUSIC, result.getSerializableExtra(BgmType.class.getName()));
        Bgm bgm = result.getParcelableExtra(Bgm.class.getName());
        assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 12), bgm.uri);
    }
}
