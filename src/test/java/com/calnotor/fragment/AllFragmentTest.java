package com.calnotor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity;
import com.calnotor.activity.HomeActivity;
import com.calnotor.activity.MorphingEditActivity;
import com.calnotor.activity.TimelapseListActivity;
import com.calnotor.model.MediaItem;
import com.pelvilia.activity.SelectTypeActivity;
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
import java.io.FileNotFoundException;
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

    /** The MediaStore's Files table: one row per file, each column the loaders ask for. */
    public static class Media extends ContentProvider {
        public static final List<Object[]> ROWS = new ArrayList<>();
        static final String[] COLUMNS = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.WIDTH,
                MediaStore.MediaColumns.HEIGHT, MediaStore.Video.Media.DURATION, MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.MediaColumns.DISPLAY_NAME};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : ROWS) {
                Object[] out = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    int column = java.util.Arrays.asList(COLUMNS).indexOf(projection[i]);
                    out[i] = column < 0 ? null : row[column];
                }
                cursor.addRow(out);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            for (Object[] row : ROWS) {
                if (row[0].equals(Long.parseLong(uri.getLastPathSegment()))) {
                    return ParcelFileDescriptor.open(new File((String) row[2]), ParcelFileDescriptor.parseMode(mode));
                }
            }
            throw new FileNotFoundException(uri.toString());
        }

        /** A small real JPEG in the app's cache, listed as photo {@code id} taken at {@code date}. */
        public static void addPhoto(Context context, long id, long date) throws Exception {
            File file = new File(context.getCacheDir(), "R00" + id + ".JPG");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
            ROWS.add(new Object[]{id, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, file.getAbsolutePath(), date,
                    64, 32, 0L, "1", "DCIM", file.getName()});
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /** A saved file: a new row whose bytes go to a file of the same name in the cache. */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            long id = 100 + ROWS.size();
            File file = new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            ROWS.add(new Object[]{id, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, file.getAbsolutePath(), 0L,
                    0, 0, 0L, "2", "Movies", file.getName()});
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Context context;
    private HomeActivity home;
    private AllFragment all;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE).edit()
                .putBoolean("Accepted_v2", true).putBoolean(HomeActivity.PREFERENCE_FIRSTTIME_EDIT, false)
                .putInt("hintTutorialKey", 5).commit();
        Media.ROWS.clear();
        addPhoto(1, 2000);
        addPhoto(2, 1000);
        addVideo(3, 4000);
        addVideo(4, 3000);
        Robolectric.buildContentProvider(Media.class).create("media");
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(context, HomeActivity.class)).setup().get();
        all = home.getAllFragment();
        load();
    }

    private void addPhoto(long id, long date) throws Exception {
        Media.addPhoto(context, id, date);
    }

    /** A 2:1 (360°) movie: the app's own blank movie. */
    private void addVideo(long id, long date) throws Exception {
        File file = new File(context.getCacheDir(), "R00" + id + ".MP4");
        try (InputStream in = context.getResources().openRawResource(R.raw.blank_movie)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Media.ROWS.add(new Object[]{id, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO, file.getAbsolutePath(), date,
                320, 160, 1000L, "1", "DCIM", file.getName()});
    }

    /** Lets the album and media loaders run on their worker threads and report back. */
    private void load() throws InterruptedException {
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
        return shadowOf(home).getNextStartedActivityForResult();
    }

    @Test
    public void photosOpenTheEditorTimelapseOrMorphing() {
        assertEquals(2, listed().size());
        assertEquals(2, ((MediaItem) listed().get(1)).getMediaId());

        all.onItemSelected(null, 0);
        ShadowActivity.IntentForResult editor = click(R.id.edit_button);
        assertEquals(EditMainActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), editor.intent.getData());
        assertEquals(HomeActivity.REQUEST_EDIT_IMAGE_FROM_HOME, editor.requestCode);

        all.onItemSelected(null, 1);
        ShadowActivity.IntentForResult timelapse = click(R.id.edit_button);
        assertEquals(TimelapseListActivity.class.getName(), timelapse.intent.getComponent().getClassName());
        assertEquals(2, timelapse.intent.getParcelableArrayListExtra("timelapse_list").size());
        ShadowActivity.IntentForResult morphing = click(R.id.edit_button2);
        assertEquals(MorphingEditActivity.class.getName(), morphing.intent.getComponent().getClassName());
        assertEquals(2, morphing.intent.getParcelableArrayListExtra("morphing_list").size());
    }

    @Test
    public void videosOpenTheVideoEditorOrJoin() {
        home.findViewById(R.id.video_button).performClick();
        assertEquals(2, listed().size());

        all.onItemSelected(null, 0);
        ShadowActivity.IntentForResult editor = click(R.id.edit_button);
        assertEquals(SelectTypeActivity.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals(Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "3"), editor.intent.getData());
        assertEquals(HomeActivity.REQUEST_EDIT_VIDEO_FROM_HOME, editor.requestCode);

        all.onItemSelected(null, 1);
        ShadowActivity.IntentForResult join = click(R.id.edit_button2);
        assertEquals(VideoJoinEditActivity.class.getName(), join.intent.getComponent().getClassName());
        ArrayList<MediaItem> clips = join.intent.getParcelableArrayListExtra("video_join_list");
        assertEquals(3, clips.get(0).getMediaId());
        assertEquals(4, clips.get(1).getMediaId());
    }

    @Test
    public void anEditorsSavedResultReloadsTheList() throws Exception {
        all.onItemSelected(null, 0);
        ShadowActivity.IntentForResult editor = click(R.id.edit_button);
        addPhoto(5, 5000);
        shadowOf(home).receiveResult(editor.intent, 300, new Intent());
        load();
        assertEquals(3, listed().size());
        assertEquals(5, ((MediaItem) listed().get(0)).getMediaId());

        addPhoto(6, 6000);
        shadowOf(home).receiveResult(editor.intent, Activity.RESULT_CANCELED, new Intent());
        load();
        assertEquals(3, listed().size());
    }

    @Test
    public void aMissingPhotoOrAVideoThatIsNot360IsRefused() throws Exception {
        new File((String) Media.ROWS.get(0)[2]).delete();
        all.onItemSelected(null, 0);
        assertEquals(context.getString(R.string.err_data_corrupt), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, all.getView().findViewById(R.id.edit_layout).getVisibility());

        home.findViewById(R.id.video_button).performClick();
        all.onItemSelected(null, 0);
        VideoTestClips.movie(new File((String) Media.ROWS.get(2)[2]), 320, 240, 1000);     // a 4:3 movie
        assertNull(click(R.id.edit_button));
        assertEquals(context.getString(R.string.moviesphere_err_failed_to_access), ShadowToast.getTextOfLatestToast());
    }
}
