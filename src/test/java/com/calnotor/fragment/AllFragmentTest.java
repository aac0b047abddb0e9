/*
 * Robolectric tests of the home screen's All tab. Setup writes preferences, puts two JPEG photos
 * and two MP4 movies into the media store with chosen modified dates, builds HomeActivity and lets
 * the loaders run. Each test selects items with onItemSelected, presses an edit button and checks
 * the intent started for result: its target activity, data uri, request code or list extra. The
 * list shows newest first, so id 1 (date 2000) comes before id 2 (1000), and a photo added later
 * with date 5000 goes to the top. Other tests check the reload after an editor's result and the
 * refusal of a missing photo or a movie that is not 2:1.
 */
package com.calnotor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.activity.HomeActivity;
import com.calnotor.activity.MorphingEditActivity;
import com.calnotor.activity.TimelapseListActivity;
import com.calnotor.host.HostMediaStore;
import com.calnotor.model.MediaItem;
import com.pelvilia.activity.SelectTypeActivity;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.activity.VideoJoinEditActivity;
import com.pelvilia.activity.VideoTestClips;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The All tab lists the MediaStore's JPEG and MP4 files and opens the editor the selection asks for. */
@RunWith(RobolectricTestRunner.class)
public class AllFragmentTest {

    /** A small real 2:1 JPEG taken at {@code date}, put into the device's media store: its {@code id}-th row. */
    public static File addPhoto(Context context, long id, long date) throws Exception {
        // Delegates with colour 0 for every pixel.
        return addPhoto(context, id, date, 0);
    }

    /** The same, all of one {@code color}. */
    public static File addPhoto(Context context, long id, long date, int color) throws Exception {
        // The name is "R00" plus the id, so id 1 gives R001.JPG; the last test rewrites R003.MP4,
        // the name addVideo gives id 3.
        File file = new File(context.getCacheDir(), "R00" + id + ".JPG");
        // 64 by 32 gives the 2:1 shape of a 360° image.
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        // The list order the tests expect follows these times, in milliseconds: 2000 sorts before
        // 1000.
        file.setLastModified(date);
        HostMediaStore.add(context, file);
        return file;
    }

    private Context context;
    private File photo;
    private HomeActivity home;
    private AllFragment all;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Written with commit before the activity is built, so the activity reads these values
        // when it starts.
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).commit();
        photo = addPhoto(context, 1, 2000);
        addPhoto(context, 2, 1000);
        addVideo(3, 4000);
        addVideo(4, 3000);
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // fragments have views.
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup().get();
        all = home.getAllFragment();
        load();
    }

    /** A 2:1 (360°) movie: the app's own blank movie. */
    private void addVideo(long id, long date) throws Exception {
        File file = new File(context.getCacheDir(), "R00" + id + ".MP4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            // REPLACE_EXISTING stops Files.copy from throwing when a file of that name is already
            // there.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        file.setLastModified(date);
        HostMediaStore.add(context, file);
    }

    /** Lets the album and media loaders run on their worker threads and report back. */
    private void load() throws InterruptedException {
        // Twenty rounds of 100 ms looper time and 20 ms real sleep: 2 s for the main looper and at
        // least 0.4 s for the worker threads to post their results.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private List<?> listed() {
        RecyclerView list = all.getView().findViewById(R.id.recycler_view);
        return ((com.calnotor.adapter.HomeListAdapter) list.getAdapter()).getMediaItems();
    }

    private ShadowActivity.IntentForResult click(int button) {
        all.getView().findViewById(button).performClick();
        // Null when the press started nothing, which the last test relies on.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void photosOpenTheEditorTimelapseOrMorphing() {
        assertEquals(2, listed().size());
        // Index 1 is photo 2, the older one, as the list is newest first.
        assertEquals(2, ((MediaItem) listed().get(1)).getMediaId());

        // With a single photo selected, the edit button opens the image editor on that photo's
        // content uri.
        all.onItemSelected(null, 0);
        ShadowActivity.IntentForResult editor = click(R.id.edit_button);
        assertEquals(EditMainActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), editor.intent.getData());
        assertEquals(HomeActivity.REQUEST_EDIT_IMAGE_FROM_HOME, editor.requestCode);

        // Selecting the second photo as well gives a selection of two, which the edit button sends
        // to timelapse and the second button to morphing.
        all.onItemSelected(null, 1);
        ShadowActivity.IntentForResult timelapse = click(R.id.edit_button);
        assertEquals(TimelapseListActivity.class.getName(), timelapse.intent.getComponent().getClassName());
        assertEquals(2, timelapse.intent.getParcelableArrayListExtra("timelapse_list").size());
        ShadowActivity.IntentForResult morphing = click(R.id.edit_button2);
        assertEquals(MorphingEditActivity.class.getName(), morphing.intent.getComponent().getClassName());
        assertEquals(2, morphing.intent.getParcelableArrayListExtra("morphing_list").size());
    }

    @Test
    public void videosOpenTheVideoEditorOrJoin() throws Exception {
        // The video button switches the tab to movies; the list loads again before it is read.
        home.findViewById(R.id.video_button).performClick();
        load();
        assertEquals(2, listed().size());

        all.onItemSelected(null, 0);
        ShadowActivity.IntentForResult editor = click(R.id.edit_button);
        assertEquals(SelectTypeActivity.class.getName(), editor.intent.getComponent().getClassName());
        // Id 3 is first because its date, 4000, is newer than id 4's 3000.
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "3"), editor.intent.getData());
        assertEquals(HomeActivity.REQUEST_EDIT_VIDEO_FROM_HOME, editor.requestCode);
        // the gallery's movie, a content uri, is read through its descriptor and opens in the video editor
        SelectTypeActivity select = Robolectric.buildActivity(SelectTypeActivity.class, editor.intent).setup().get();
        Intent opened = null;
        // Polls for up to 200 loads, stopping at the first activity the select screen starts,
        // which is handed on to the video editor.
        for (int i = 0; i < 200 && opened == null; i++) {
            load();
            opened = shadowOf(select).getNextStartedActivity();
        }
        VideoEditMainActivity video = Robolectric.buildActivity(VideoEditMainActivity.class, opened).setup().get();
        // The video editor reports the copied blank movie's duration as 1000.
        assertEquals(1000, video.getMovie().getDuration());

        all.onItemSelected(null, 1);
        ShadowActivity.IntentForResult join = click(R.id.edit_button2);
        assertEquals(VideoJoinEditActivity.class.getName(), join.intent.getComponent().getClassName());
        ArrayList<MediaItem> clips = join.intent.getParcelableArrayListExtra("video_join_list");
        // The clips arrive in the order selected: id 3, then id 4.
        assertEquals(3, clips.get(0).getMediaId());
        assertEquals(4, clips.get(1).getMediaId());
        // both gallery movies load into the join's timeline
        VideoJoinEditActivity joining = Robolectric.buildActivity(VideoJoinEditActivity.class, join.intent).setup().get();
        // Waits, at most 20 loads, until the join screen has made its GL surface view.
        for (int i = 0; i < 20 && joining.getGLSurfaceView() == null; i++) {
            load();
        }
        RecyclerView timeline = joining.findViewById(R.id.video_timeline_view);
        assertEquals(2 + 2, timeline.getAdapter().getItemCount());
    }

    @Test
    public void anEditorsSavedResultReloadsTheList() throws Exception {
        all.onItemSelected(null, 0);
        ShadowActivity.IntentForResult editor = click(R.id.edit_button);
        addPhoto(context, 5, 5000);
        // ACTIVITY_RESULT_ADDED is returned for the editor's request, and the reload that follows
        // shows the photo added meanwhile.
        shadowOf(home).receiveResult(editor.intent, EditMainActivity2.ACTIVITY_RESULT_ADDED, new Intent());
        load();
        assertEquals(3, listed().size());
        // Photo 5, dated 5000, is the newest and so comes first.
        assertEquals(5, ((MediaItem) listed().get(0)).getMediaId());
    }

    @Test
    public void aMissingPhotoOrAVideoThatIsNot360IsRefused() throws Exception {
        // With the file gone, selecting its row gives the corrupt-data toast, and the edit
        // buttons' layout is hidden.
        photo.delete();
        all.onItemSelected(null, 0);
        assertEquals(context.getString(R.string.err_data_corrupt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, all.getView().findViewById(R.id.edit_layout).getVisibility());

        home.findViewById(R.id.video_button).performClick();
        load();
        all.onItemSelected(null, 0);
        // The movie file is rewritten as 320 by 240 after it was selected, so the edit button
        // finds a 4:3 movie, starts nothing and shows the access error.
        VideoTestClips.movie(new File(context.getCacheDir(), "R003.MP4"), 320, 240, 1000);     // a 4:3 movie
        assertNull(click(R.id.edit_button));
        assertEquals(context.getString(R.string.moviesphere_err_failed_to_access), ShadowToast.getTextOfLatestToast());
    }
}
