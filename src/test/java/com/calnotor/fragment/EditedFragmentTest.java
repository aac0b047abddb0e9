/*
 * Robolectric tests of the home screen's Edited tab and of the thumbnail adapter behind its list.
 * The first two tests save a MediaEditEntry through the database adapter singleton, start
 * HomeActivity and find the EditedFragment among the support fragments. Each then checks the
 * intent that fragment starts for result: the editor, given the entry's uuid. The last two tests
 * build ThumbViewAdapter directly. One checks that a holder rebound to an entry with a thumbnail
 * shows its image. The other checks that resetCache works when the static cache field is null.
 */
package com.calnotor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.calnotor.R;

import androidx.fragment.app.Fragment;

import com.calnotor.activity.EditMainActivity;
import com.calnotor.activity.HomeActivity;
import com.calnotor.adapter.ThumbViewAdapter;
import com.calnotor.model.MediaItem;
import com.calnotor.view.HomeTabView;
import com.calnotor.viewholder.ThumbViewHolder;
import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaType;
import com.jalnevo.util.MediaEditEntryDbAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/** The Edited tab lists the saved edits and opens one again in its editor. */
@RunWith(RobolectricTestRunner.class)
public class EditedFragmentTest {

    @Test
    public void reopensASavedPhotoEditInTheEditor() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so these flags are stored before HomeActivity is built a
        // few lines below; every test here that starts the home screen sets the same three values.
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).commit();
        // The original is an empty file in the cache directory, so the entry's path names a file
        // that exists; the boolean from createNewFile is ignored, so a file left from an earlier
        // run is simply reused.
        File photo = new File(context.getCacheDir(), "R0010001.JPG");
        photo.createNewFile();
        MediaEditEntry entry = new MediaEditEntry();
        entry.mediaType = MediaType.Photo;
        entry.origFilePath = photo.getAbsolutePath();
        // The entry is saved through the same singleton store the Edited tab reads, so with no
        // other edits saved it sits at position 0.
        MediaEditEntryDbAdapter.getInstance(context).save(entry);

        // setup() takes the activity through create, start and resume, so its fragments are
        // attached when the loop below scans them.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup().get();
        // The loop keeps the last EditedFragment it finds; if none is attached, edited stays null
        // and the next call throws NullPointerException.
        EditedFragment edited = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditedFragment) {
                edited = (EditedFragment) f;
            }
        }
        // Setting the filter to All makes position 0 the saved photo, whatever filter the tab
        // started with.
        edited.setEditedType(HomeTabView.HomeEditedType.All);
        // The selection callback is called directly with a null view and position 0, in place of
        // tapping a list cell.
        edited.onItemSelected(null, 0);

        // getNextStartedActivityForResult returns what startActivityForResult recorded; the entry
        // travels as its uuid string under the "MediaEditEntry" key.
        ShadowActivity.IntentForResult editor = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditMainActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(entry.uuid, editor.intent.getStringExtra("MediaEditEntry"));
        assertEquals(HomeActivity.REQUEST_EDIT_IMAGE_FROM_HOME, editor.requestCode);
    }

    @Test
    public void theShareButtonOfAnExportedEditOpensItsShareScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).commit();
        File photo = new File(context.getCacheDir(), "R0010002.JPG");
        photo.createNewFile();
        MediaEditEntry entry = new MediaEditEntry();
        entry.mediaType = MediaType.Photo;
        entry.origFilePath = photo.getAbsolutePath();
        // Only the exported path is set and no file is written there, so the share button shows
        // even though that file does not exist.
        entry.exportedFilePath = new File(context.getCacheDir(), "R0010002_edited.JPG").getAbsolutePath();
        MediaEditEntryDbAdapter.getInstance(context).save(entry);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup().get();
        ((ViewPager) home.findViewById(R.id.view_pager)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        EditedFragment edited = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditedFragment) {
                edited = (EditedFragment) f;
            }
        }
        edited.setEditedType(HomeTabView.HomeEditedType.All);
        // Idling after the filter change lets the list bind its rows; otherwise
        // findViewHolderForAdapterPosition(0) would return null.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = edited.getView().findViewById(R.id.recycler_view);
        View share = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.share_button);
        assertEquals(View.VISIBLE, share.getVisibility());
        // performClick runs the listener synchronously, so the started intent is already recorded
        // when it is read below.
        share.performClick();

        ShadowActivity.IntentForResult screen = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(EditMainActivity.class.getName(), screen.intent.getComponent().getClassName());
        assertEquals(entry.uuid, screen.intent.getStringExtra("MediaEditEntry"));
        // The default of false makes a missing share-screen extra fail the assertion.
        assertTrue(screen.intent.getBooleanExtra(AllFragment.EXTRA_SHARE_SCREEN, false));
    }

    @Test
    public void aCellReusedAfterAnEditWithoutThumbnailShowsItsImageAgain() {
        // One holder is bound twice: first to an entry with no thumbnail path, then to one whose
        // thumbnail path names a file that was never written. The image view must be visible after
        // the second bind, whatever the first bind did to it.
        Context context = RuntimeEnvironment.getApplication();
        MediaEditEntry bare = new MediaEditEntry();
        bare.mediaType = MediaType.Photo;
        MediaEditEntry withThumb = new MediaEditEntry();
        withThumb.mediaType = MediaType.Photo;
        withThumb.thumbFilePath = new File(context.getCacheDir(), "thumb.jpg").getAbsolutePath();
        ThumbViewAdapter adapter = new ThumbViewAdapter(context,
                Arrays.asList(MediaItem.valueOf(bare), MediaItem.valueOf(withThumb)));
        // The parent is a bare FrameLayout and the view type is 0.
        ThumbViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.imageView.getVisibility());
    }

    @Test
    public void anAdapterMadeWithOnlyAContextCanResetTheThumbnailCache() throws Exception {
        Field cache = ThumbViewAdapter.class.getDeclaredField("mBitmapCache");
        cache.setAccessible(true);
        // The field is static, so null is passed as the instance to both set and the access of the
        // value.
        cache.set(null, null);      // as in a fresh process, before any adapter was given items
        // Built with only a context, the adapter gets no items; the test passes if resetCache
        // returns without throwing.
        new ThumbViewAdapter(RuntimeEnvironment.getApplication()).resetCache();
    }
}
