/*
 * Drives the video editor end to end under native graphics mode. A 360° clip is passed through the
 * real select screen, and the intent that screen starts opens the editor; the GL renderer's
 * callbacks are then called by hand so frames get drawn and read back. Controls are pressed with
 * click, which calls the listener after a real wait, or tap, which sends a touch at the control's
 * centre. idle advances the main looper, and untilTrue alternates real sleeps with it until worker
 * threads finish. open and the package-private helpers are also used by the export tests in this
 * package.
 */
package com.pelvilia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bellatra.theta.opengl.filter.FilterType;
import com.calnotor.Finger;
import com.calnotor.R;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.MainMenuView;
import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.entity.MediaEditEntryData;
import com.jalnevo.entity.MediaType;
import com.jalnevo.opengl.ImageCorrectionItems;
import com.jalnevo.util.MediaEditEntryDbAdapter;
import com.pelvilia.edit.BgmEditState;
import com.pelvilia.edit.BgmMainState;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.helper.EditVideoTrimMenuHelper;
import com.pelvilia.edit.PreviewEditState;
import com.pelvilia.edit.ProjectionEditState;
import com.pelvilia.edit.ShareEditState;
import com.pelvilia.edit.VideoCropManualEditState;
import com.pelvilia.edit.VideoCropSemiAutoEditState;
import com.pelvilia.edit.VideoTelopEditState;
import com.pelvilia.edit.VideoTelopFullScreenEditState;
import com.pelvilia.export.Exporter;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.VideoTrimType;
import com.pelvilia.model.WipeType;
import com.pelvilia.view.VideoMainMenuView;
import com.pelvilia.view.VideoTimelineView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The video editor, opened on a clip as the select screen opens it, driven through its own buttons and menus. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class VideoEditMainActivityTest {
    /**
     * The test application; clips, copies and music samples go into its cache directory.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** A 360° clip opened from the library: the select screen makes its thumbnails, then starts the editor with its intent. */
    VideoEditMainActivity open() throws Exception {
        // The 360° clip the editor opens; its length is VideoTestClips.DURATION_MS, which the
        // preview test checks against the loaded movie.
        Uri clip = Uri.fromFile(VideoTestClips.equirectangular(context));
        // The editor is not started with a hand-made intent but with whatever intent the select
        // screen starts, so the extras it adds, such as EditType and the forward-result flag, are
        // the ones under test.
        VideoEditMainActivity activity = Robolectric.buildActivity(VideoEditMainActivity.class,
                selected(new Intent(context, SelectTypeActivity.class).setData(clip)
                        .putExtra("create_image_time", "2026/12/16 08:00"))).setup().get();
        // 300 ms of looper time lets the editor run the work it posts while opening.
        idle(300);
        // the GL view's surface comes up and draws a frame
        activity.renderer.onSurfaceCreated(null, null);
        // The GL arguments are null because the renderer is driven by hand; the surface is sized
        // 640 by 320.
        activity.renderer.onSurfaceChanged(null, 640, 320);
        // One frame is drawn so a picture exists before any test reads state or asks for a
        // read-back.
        activity.renderer.onDrawFrame(null);
        return activity;
    }

    /**
     * Starts the select screen on the given intent and polls it for the activity it starts next.
     * Each of up to 200 rounds is a 50 ms real sleep for its worker threads plus 50 ms of looper
     * time, about ten seconds at most. The result is null if nothing was started by then.
     */
    private static Intent selected(Intent toSelectScreen) throws InterruptedException {
        SelectTypeActivity select = Robolectric.buildActivity(SelectTypeActivity.class, toSelectScreen).setup().get();
        Intent next = null;
        for (int i = 0; i < 200 && next == null; i++) {
            // A real sleep is needed because thumbnail work runs off the main thread, and the
            // looper clock alone does not move it along.
            Thread.sleep(50);
            idle(50);
            next = shadowOf(select).getNextStartedActivity();
        }
        return next;
    }

    /** The editor in its first edit state, reached as a first-time user does: Edit shows the hint, its OK closes it, Edit opens the menus. */
    private VideoEditMainActivity openEditor() throws Exception {
        VideoEditMainActivity activity = open();
        // On a first start, the first Edit press shows the hint instead of the menus; only after
        // its OK does the second press open them.
        click(activity, R.id.edit_top_edit_button);
        closeHint(activity);
        click(activity, R.id.edit_top_edit_button);
        // ProjectionEditState is the first edit state, the one every openEditor caller starts
        // from.
        assertTrue(activity.getState() instanceof ProjectionEditState);
        return activity;
    }

    /** The hint over the screen, closed by its OK. */
    private static void closeHint(VideoEditMainActivity activity) throws InterruptedException {
        View hint = activity.findViewById(R.id.hint_view);
        assertEquals(View.VISIBLE, hint.getVisibility());
        // The hint has an OK at its top and another at its bottom; whichever one is shown is
        // tapped, so the helper works for either placement of the hint.
        tap(activity, activity.findViewById(R.id.hint_ok_button_top).isShown() ? R.id.hint_ok_button_top : R.id.hint_ok_button_bottom);
        assertEquals(View.INVISIBLE, hint.getVisibility());
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs the tasks due by then; wall time does
        // not move, so worker threads get no extra time from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(VideoEditMainActivity activity, int id) throws InterruptedException {
        Thread.sleep(610);      // taps closer than 600 ms (wall clock) are dropped
        // performClick calls the listener directly and skips touch dispatch, so a control covered
        // by another view is still reached; the 200 ms of looper time then runs what the click
        // posted.
        activity.findViewById(id).performClick();
        idle(200);
    }

    /** A finger's tap: a touch sent to the window at the control's centre (which the menu arrows' half turn keeps in place). */
    static void tap(VideoEditMainActivity activity, View control) throws InterruptedException {
        // Window coordinates are the parent's window location plus the centre of the control's
        // layout box. For example, a parent at (0, 100) and a control from left 20 to right 60 and
        // top 10 to bottom 30 give a touch at (40, 120). Layout bounds leave out the control's own
        // transforms.
        int[] at = new int[2];
        ((View) control.getParent()).getLocationInWindow(at);
        Finger.touch(activity.getWindow().getDecorView(),
                at[0] + (control.getLeft() + control.getRight()) / 2f, at[1] + (control.getTop() + control.getBottom()) / 2f);
        idle(200);
    }

    /**
     * Overload that looks the control up by id in the activity before tapping it.
     */
    static void tap(VideoEditMainActivity activity, int id) throws InterruptedException {
        tap(activity, activity.findViewById(id));
    }

    private static void menu(VideoEditMainActivity activity, MainMenuView.MenuItem item) {
        VideoMainMenuView menu = activity.findViewById(R.id.edit_main_menu);
        RecyclerView list = menu.findViewById(R.id.recycler_view);
        // The menu maps the item to its adapter position, so the helper does not depend on a fixed
        // index for each item.
        int position = menu.getMenuPositionId(item);
        // Scrolling comes first because findViewHolderForAdapterPosition returns null for a
        // position that is not laid out; the 100 ms of looper time lets that layout happen.
        list.scrollToPosition(position);
        idle(100);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.menu_image).performClick();
        idle(200);
    }

    /** Lets worker threads (the GL read-back, the exporter) finish and the main thread run what they post. */
    static void untilTrue(BooleanSupplier done) throws InterruptedException {
        // Each of up to 200 rounds is a 50 ms real sleep, which gives worker threads time, and 50
        // ms of looper time, which runs what they posted; that is about ten seconds of wall clock
        // at most.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // The condition is asked once more so that a timeout fails with an assertion instead of
        // returning quietly.
        assertTrue(done.getAsBoolean());
    }

    static String shownMessage() {
        // Reads the platform message view of whichever dialog was shown last; for a dialog without
        // that view the result is null.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void theEditHintBalloonEndsAtTheTopOfTheWideEditButton() throws Exception {
        VideoEditMainActivity activity = open();
        View edit = activity.findViewById(R.id.edit_top_edit_button);
        // The first Edit press on a fresh editor shows the hint, whose balloon points at the
        // button.
        click(activity, R.id.edit_top_edit_button);
        View balloon = activity.findViewById(R.id.balloon_bottom_container);
        int[] button = new int[2], hint = new int[2];
        edit.getLocationInWindow(button);
        balloon.getLocationInWindow(hint);
        // The button is required to be non-square, the layout this case is about.
        assertNotEquals(edit.getWidth(), edit.getHeight());
        // The balloon's bottom edge must sit exactly on the button's top; a balloon at y 400 that
        // is 120 high, for example, requires the button's top at y 520.
        assertEquals(button[1], hint[1] + balloon.getHeight());
    }

    @Test
    public void clipOpensInThePreviewAndAScreenshotGoesToTheGallery() throws Exception {
        VideoEditMainActivity activity = open();
        // The select screen marks the clip with EditType.CROP, a serializable extra keyed by the
        // enum class's name.
        assertEquals(EditType.CROP, activity.getIntent().getSerializableExtra(EditType.class.getName()));
        // Comparing the whole flags value means this must be the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_FORWARD_RESULT, activity.getIntent().getFlags());   // its result goes to the library
        assertTrue(activity.getState() instanceof PreviewEditState);
        // The header shows the create_image_time extra given to the select screen, unchanged.
        assertEquals("2026/12/16 08:00", ((TextView) activity.findViewById(R.id.header_title)).getText().toString());
        assertEquals(VideoTestClips.DURATION_MS, activity.getMovie().getDuration());
        untilTrue(activity::isPlaying);      // once the background frame is ready

        // The snapshot is taken when a frame is drawn, so a frame is drawn by hand after the
        // press, and untilTrue then waits for the read-back thread and its toast.
        activity.findViewById(R.id.snapshot_button).performClick();
        activity.renderer.onDrawFrame(null);
        untilTrue(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.share_finish_saving), ShadowToast.getTextOfLatestToast());
        // The screenshot is expected as image row 1, the first image the gallery holds in this
        // test.
        File shot = new File(UriUtil.getPath(context, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1)));
        // The name has a group of 8 digits and a group of 9 digits, so it is matched by pattern
        // rather than by exact value.
        assertTrue(shot.getName().matches("ScreenShot_\\d{8}_\\d{9}\\.jpg"));
        assertTrue(shot.getParent().endsWith("/Pictures/Screenshots"));
        byte[] gallery = Files.readAllBytes(shot.toPath());
        assertEquals(0xFF, gallery[0] & 0xFF);      // a JPEG
        assertEquals(0xD8, gallery[1] & 0xFF);
    }

    @Test
    public void eachEditMenuChangesItsPartOfTheEdit() throws Exception {
        VideoEditMainActivity activity = openEditor();
        // The edit model that each check below reads alongside the activity's own getters.
        Editor editor = Editor.getEditor();

        click(activity, R.id.equi_button);
        activity.renderer.onDrawFrame(null);
        assertEquals(Projection.ProjectionType.EQUIRECTANGULAR, editor.getProjectionType());
        assertEquals(Projection.ProjectionType.EQUIRECTANGULAR, activity.getProjection());

        menu(activity, MainMenuView.MenuItem.FILTER);
        click(activity, R.id.filter_mono);
        assertEquals(FilterType.MONO, editor.getFilterType());
        click(activity, R.id.background_switch_button);      // the background colour: brightness up, then a hue
        for (int bar : new int[]{R.id.bs_seek_bar, R.id.hue_seek_bar}) {
            View seek = activity.findViewById(bar);
            for (int move = 0; move < 2; move++) {          // the bar takes its colour from the frame drawn before a move
                seek.draw(new Canvas(Bitmap.createBitmap(seek.getWidth(), seek.getHeight(), Bitmap.Config.ARGB_8888)));
                // A move at 60% of the bar's width and y 1, with down time and event time 0 and no
                // meta state, goes straight to the bar's touch handling; no ACTION_DOWN comes
                // before it.
                seek.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, seek.getWidth() * 0.6f, 1, 0));
            }
        }
        // Moving the colour bars switches the background to a colour, and that colour is no longer
        // opaque black 0xFF000000.
        assertEquals(Projection.BackgroundType.COLOR, activity.getExporterParams().getBackgroundType());
        assertNotEquals(0xFF000000, activity.getBackgroundColor());

        menu(activity, MainMenuView.MenuItem.IMAGE_CORRECT);
        SeekBar exposure = activity.findViewById(R.id.edit_effect_main_menu_exposure).findViewById(R.id.image_correction_slider);
        // The slider's listener is called in the order a drag produces: start, then a change to
        // the maximum with fromUser true, then stop.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(exposure).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(exposure);
        drag.onProgressChanged(exposure, exposure.getMax(), true);
        drag.onStopTrackingTouch(exposure);
        // The slider's maximum gives an exposure of 1.2, checked within 0.01 to allow for float
        // rounding.
        assertEquals(1.2f, editor.getImageCorrectionItems().getValue(ImageCorrectionItems.ImageCorrectionItemType.EXPOSURE), 0.01f);

        menu(activity, MainMenuView.MenuItem.VIDEO_TRIM);
        click(activity, R.id.cut_switch_button);
        assertEquals(VideoTrimType.CUT, editor.getVideoTrimType());

        menu(activity, MainMenuView.MenuItem.CROP_SIZE);
        ViewGroup sizes = activity.findViewById(R.id.edit_sub_menu);
        // The crop sizes are children of edit_sub_menu. Child 2 is clicked after the same 610 ms
        // wait that click uses, and it should give ONE_POINT_NINE_ONE_BY_ONE, checked below.
        Thread.sleep(610);
        sizes.getChildAt(2).findViewById(R.id.trimming_image).performClick();
        idle(200);

        menu(activity, MainMenuView.MenuItem.WIPE);      // leaving the crop frame keeps it
        assertEquals(Trimming.TrimmingType.ONE_POINT_NINE_ONE_BY_ONE, editor.getTrimmingType());
        assertEquals(Trimming.TrimmingType.ONE_POINT_NINE_ONE_BY_ONE, activity.getTrimmingType());
        click(activity, R.id.square_button);
        assertEquals(WipeType.SQUARE, activity.getWipeType());
        assertNotNull(activity.getWipeRect());

        // Writing leaves the edit menus for the preview, with the edit marked as changed.
        click(activity, R.id.write_btn);
        assertTrue(activity.getState() instanceof PreviewEditState);
        assertTrue(editor.isEdited());
        activity.renderer.onDrawFrame(null);
        Exporter.Parameters export = activity.getExporterParams();      // what a save hands the exporter
        assertEquals(Projection.ProjectionType.EQUIRECTANGULAR, export.getProjectionType());
        assertEquals(FilterType.MONO, export.getFilterType());
        assertTrue(export.isCutVideo());
    }

    @Test
    public void theTrimTypeTappedIsTheOneReportedSelected() throws Exception {
        VideoEditMainActivity activity = openEditor();
        menu(activity, MainMenuView.MenuItem.VIDEO_TRIM);
        click(activity, R.id.cut_switch_button);
        View screen = activity.getWindow().getDecorView();
        // The helper reports, from the window's view tree, which trim type is marked; the tapped
        // CUT must read true and TRIMMING false.
        assertTrue(EditVideoTrimMenuHelper.getSelected(screen, VideoTrimType.CUT));
        assertFalse(EditVideoTrimMenuHelper.getSelected(screen, VideoTrimType.TRIMMING));
    }

    @Test
    public void leavingTheEditMenusWithChangesAsksAndThenStartsAgainFromTheClip() throws Exception {
        VideoEditMainActivity activity = openEditor();
        // little_button, the little-planet projection, makes one change so that leaving has
        // something to ask about.
        click(activity, R.id.little_button);
        click(activity, R.id.back_btn);
        // Back from the edit menus with a change pending asks whether to finish, using the common
        // finish message.
        assertEquals(activity.getString(R.string.common_dialog_finish_message), shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(activity.isFinishing());
        // Confirming drops the changes from the editor and restarts the editor activity on the
        // same clip URI.
        assertFalse(Editor.getEditor().isEdited());
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getIntent().getData(), again.getData());
        assertEquals(VideoEditMainActivity.class.getName(), again.getComponent().getClassName());
    }

    @Test
    public void musicChosenInTheSelectScreenComesBackIntoTheEdit() throws Exception {
        VideoEditMainActivity activity = openEditor();
        menu(activity, MainMenuView.MenuItem.BGM);
        assertTrue(activity.getState() instanceof BgmMainState);
        click(activity, R.id.btn_mute);                 // the clip's own sound off
        assertTrue(activity.getExporterParams().isMute());
        click(activity, R.id.add_bgm_btn);
        // The picker is started for a result, and the request keeps its intent so the reply can be
        // matched to it.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BgmSelectActivity.class.getName(), request.intent.getComponent().getClassName());

        // The picker is built from the very intent the editor sent, so its extras are the ones the
        // editor provided.
        BgmSelectActivity select = Robolectric.buildActivity(BgmSelectActivity.class, request.intent).setup().get();
        idle(100);
        ListView list = select.findViewById(R.id.bgm_list);
        // populateItems lays out the list's rows so that getChildAt finds them without a real
        // frame.
        shadowOf(list).populateItems();
        // Row 1 gives the Bgm with id 2, as checked once the result is back in the editor.
        list.getChildAt(1).findViewById(R.id.select_button).performClick();
        Intent chosen = shadowOf(select).getResultIntent();
        // The sample file is put at the chosen Bgm's URI so the editor can open it when the result
        // arrives.
        VideoTestClips.installSample(((Bgm) chosen.getParcelableExtra(Bgm.class.getName())).uri);
        // receiveResult delivers the picker's code and intent to the editor's onActivityResult,
        // matched by the intent of the first request.
        shadowOf(activity).receiveResult(request.intent, shadowOf(select).getResultCode(), chosen);
        idle(200);

        assertTrue(activity.getState() instanceof BgmEditState);
        assertEquals(BgmType.SAMPLE, activity.getBgmType());
        assertEquals(2, activity.getBgm().id);
        assertEquals(activity.getBgm().uri, activity.getExporterParams().getBgmUri());
        assertFalse(activity.getExporterParams().isMute());     // the music plays instead
    }

    @Test
    public void captionTypedInTheTelopEditorJoinsTheVideo() throws Exception {
        VideoEditMainActivity activity = openEditor();
        VideoMainMenuView menu = activity.findViewById(R.id.edit_main_menu);
        View next = menu.findViewById(R.id.next_button);
        // The loop ends when the arrow is no longer VISIBLE or after 20 taps, so a menu that never
        // hides it cannot keep the test spinning.
        for (int i = 0; i < 20 && next.getVisibility() == View.VISIBLE; i++) {
            tap(activity, next);            // the arrow scrolls the menu until its last item, Text, is whole
        }
        View text = menu.getMenuItemView(MainMenuView.MenuItem.VIDEO_TELOP);
        // The Text item must be laid out and end inside the list's width, that is wholly on
        // screen, before it is tapped.
        assertTrue(text != null && text.getRight() <= menu.findViewById(R.id.recycler_view).getWidth());
        tap(activity, text.findViewById(R.id.menu_image));
        assertTrue(activity.getState() instanceof VideoTelopEditState);

        click(activity, R.id.telop_add_button);
        ((EditText) activity.findViewById(R.id.sphere_main_edit_text)).setText("Sunrise");
        tap(activity, R.id.text_input_header_fix);
        assertEquals(1, activity.getTelopList().size());
        click(activity, R.id.undo_button);              // the caption history takes it back and gives it again
        assertEquals(0, activity.getTelopList().size());
        click(activity, R.id.redo_button);
        assertEquals(1, activity.getTelopList().size());
        click(activity, R.id.fullscreen_button);          // watched full screen, then back to the captions
        assertTrue(activity.getState() instanceof VideoTelopFullScreenEditState);
        click(activity, R.id.play_pause_button);
        assertTrue(activity.isPlaying());
        click(activity, R.id.preview_back_button);
        assertTrue(activity.getState() instanceof VideoTelopEditState);
        // Completing the captions returns to ProjectionEditState, keeps the caption, and leaves
        // the edit marked as changed.
        click(activity, R.id.video_complete);

        assertTrue(activity.getState() instanceof ProjectionEditState);
        assertEquals(1, activity.getTelopList().size());
        assertEquals("Sunrise", activity.getTelopList().get(0).getText());
        assertTrue(Editor.getEditor().isEdited());
    }

    @Test
    public void undoingACopyWhoseColoursAreOpenClosesThem() throws Exception {
        VideoEditMainActivity activity = openEditor();
        VideoMainMenuView menu = activity.findViewById(R.id.edit_main_menu);
        View next = menu.findViewById(R.id.next_button);
        // Scrolls the menu to its Text item in the same way as the caption test.
        for (int i = 0; i < 20 && next.getVisibility() == View.VISIBLE; i++) {
            tap(activity, next);
        }
        tap(activity, menu.getMenuItemView(MainMenuView.MenuItem.VIDEO_TELOP).findViewById(R.id.menu_image));
        click(activity, R.id.telop_add_button);
        ((EditText) activity.findViewById(R.id.sphere_main_edit_text)).setText("Sunrise");
        tap(activity, R.id.text_input_header_fix);
        click(activity, R.id.telop_copy_btn);          // the copy is selected
        click(activity, R.id.color_edit_btn);
        // isShown needs the view and every ancestor to be visible, so the colour panel is really
        // on screen.
        assertTrue(activity.findViewById(R.id.video_telop_color_view).isShown());
        click(activity, R.id.undo_button);              // the copy goes, and with it the selection
        assertEquals(1, activity.getTelopList().size());
        assertFalse(activity.findViewById(R.id.video_telop_color_view).isShown());   // no colour for a caption that is gone
    }

    @Test
    public void manualCropRecordsARangeAndSemiAutomaticCropAPointThenBothGoToShare() throws Exception {
        VideoEditMainActivity activity = open();
        closeHint(activity);            // the crop hint shown on opening
        // tap is used so the press arrives as a touch at the button's centre.
        tap(activity, R.id.edit_top_video_crop_menu_button);
        View row = (View) activity.findViewById(R.id.edit_top_share_button).getParent();   // the Preview's row under the open crop menu
        int[] at = new int[2];
        row.getLocationInWindow(at);
        // The row's bottom in window coordinates must not pass the decor view's height, so Preview
        // stays on screen while the crop menu is open.
        assertTrue(at[1] + row.getHeight() <= activity.getWindow().getDecorView().getHeight());
        tap(activity, R.id.edit_top_video_manual_button);
        assertTrue(activity.getState() instanceof VideoCropManualEditState);
        click(activity, R.id.edit_top_crop_button);     // start recording
        // 400 ms of looper time between start and stop gives the recorded range its length.
        idle(400);
        click(activity, R.id.edit_top_crop_button);     // stop
        click(activity, R.id.edit_top_crop_button);     // on to share
        assertTrue(activity.getState() instanceof ShareEditState);
        assertEquals(7, ((ViewGroup) activity.findViewById(R.id.id_share_menu)).getChildCount());  // no 360° save of a crop
        // getPoints holds the recorded range as start then end, and the failure message shows
        // both.
        int[] range = activity.getPoints();
        assertTrue(range[0] + ".." + range[1], range[0] >= 0 && range[1] > range[0]);

        click(activity, R.id.share_back_button);       // back to the crop, and from it to the preview
        assertTrue(activity.getState() instanceof VideoCropManualEditState);
        click(activity, R.id.preview_back_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertTrue(activity.getState() instanceof PreviewEditState);
        assertEquals(-1, activity.getPoints()[0]);

        tap(activity, R.id.edit_top_video_crop_menu_button);
        tap(activity, R.id.edit_top_video_semi_button);
        assertTrue(activity.getState() instanceof VideoCropSemiAutoEditState);
        TextView save = activity.findViewById(R.id.preview_header_save_button);
        // Save stays disabled until the first point is marked on the timeline.
        assertFalse(save.isEnabled());
        tap(activity, R.id.point_add_button);
        assertEquals(1, ((VideoTimelineView) activity.findViewById(R.id.video_timeline_view)).getMarkerList().size());
        assertTrue(save.isEnabled());
        // Play/pause is checked as a toggle against the state before the tap, whatever that state
        // was.
        boolean playing = activity.isPlaying();
        tap(activity, R.id.play_pause_button);
        assertNotEquals(playing, activity.isPlaying());
        click(activity, R.id.preview_header_save_button);
        assertTrue(activity.getState() instanceof ShareEditState);
    }

    @Test
    public void temporarySaveStoresTheEditAndReopeningItRestoresIt() throws Exception {
        VideoEditMainActivity activity = openEditor();
        click(activity, R.id.little_button);
        // write_btn returns to the preview with the little-planet change, and Share opens the
        // share state from there.
        click(activity, R.id.write_btn);
        click(activity, R.id.edit_top_share_button);
        assertTrue(activity.getState() instanceof ShareEditState);

        // Temporary save stores the edit; the database row is then read back by the activity's
        // entry uuid.
        click(activity, R.id.temp_save_image);
        activity.renderer.onDrawFrame(null);        // the frame read back is the thumbnail
        // the saved dialog follows the write; the progress dialog comes before it
        untilTrue(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        MediaEditEntry saved = MediaEditEntryDbAdapter.getInstance(context).select(activity.getMediaEditEntry().uuid);
        assertEquals(Projection.ProjectionType.LITTLE_PLANET, saved.editData.projectionType);
        assertTrue(new File(saved.origFilePath).isFile());
        assertTrue(new File(saved.thumbFilePath).isFile());
        // After the save the editor reports no unsaved change.
        assertFalse(Editor.getEditor().isEdited());
        click(activity, R.id.share_back_button);       // leaving tells the library of the new edit
        click(activity, R.id.preview_back_button);
        assertTrue(activity.isFinishing());
        assertEquals(VideoEditMainActivity.ACTIVITY_RESULT_ADDED, shadowOf(activity).getResultCode());
        assertEquals(saved.uuid, shadowOf(activity).getResultIntent().getStringExtra(VideoEditMainActivity.ACTIVITY_RESULT_DATA_EDIT_ENTRY_UUID));

        // the edited list reopens it through the select screen
        Intent reopen = selected(new Intent(context, SelectTypeActivity.class)
                .setData(Uri.fromFile(new File(saved.origFilePath))).putExtra("MediaEditEntry", saved.uuid));
        // The edit model is cleared before reopening, so the little-planet projection read below
        // can only come from the stored entry.
        Editor.getEditor().clear();
        VideoEditMainActivity resumed = Robolectric.buildActivity(VideoEditMainActivity.class, reopen).setup().get();
        idle(300);
        assertEquals(saved.uuid, resumed.getMediaEditEntry().uuid);
        assertEquals(Projection.ProjectionType.LITTLE_PLANET, Editor.getEditor().getProjectionType());
    }

    @Test
    public void storedMusicSecondViewCutAndBackgroundAreRestored() throws Exception {
        File clip = new File(context.getCacheDir(), "kept.mp4");
        // A copy under a new name gives the stored entry a video file of its own.
        Files.copy(VideoTestClips.equirectangular(context).toPath(), clip.toPath());
        MediaEditEntry entry = new MediaEditEntry();
        entry.mediaType = MediaType.Video;
        entry.origFilePath = clip.getAbsolutePath();
        MediaEditEntryData data = new MediaEditEntryData();
        data.projectionType = Projection.ProjectionType.MIRROR_BALL;
        data.filterTypeVideo = FilterType.MONO;
        data.backgroundType = Projection.BackgroundType.COLOR;
        // Stored without alpha, this colour comes back from the editor as 0xFF336699, fully
        // opaque.
        data.backgroundColor = 0x336699;
        data.bgmType = BgmType.SAMPLE;
        // Sample id 2 is expected to resolve to the second sample's file installed below, the URI
        // the restored Bgm must have.
        data.bgmId = 2;
        data.wipeType = WipeType.SQUARE;
        data.wipeRect = new Rect(10, 10, 110, 110);
        data.trimmingType = Trimming.TrimmingType.ORIGINAL;
        data.videoTrimType = VideoTrimType.CUT;
        // Start and end of the cut in milliseconds, which are restored as the cut times along with
        // CUT.
        data.startPositionMsec = 200;
        data.endPositionMsec = 400;
        data.imageCorrectionItems = new ImageCorrectionItems();
        entry.editData = data;
        MediaEditEntryDbAdapter.getInstance(context).save(entry);
        // The second sample sits in the cache's obb directory under that file name; installSample
        // creates it so the restored music can be found.
        Uri secondSample = Uri.fromFile(new File(new File(context.getCacheDir(), "obb"), "hash5_fireball_finalmix.m4a"));
        VideoTestClips.installSample(secondSample);

        // Opening through the select screen with the entry's uuid restores every stored field
        // checked below.
        VideoEditMainActivity activity = Robolectric.buildActivity(VideoEditMainActivity.class,
                selected(new Intent(context, SelectTypeActivity.class).setData(Uri.fromFile(clip))
                        .putExtra("MediaEditEntry", entry.uuid))).setup().get();
        idle(300);
        assertEquals(Projection.ProjectionType.MIRROR_BALL, Editor.getEditor().getProjectionType());
        assertEquals(FilterType.MONO, Editor.getEditor().getFilterType());
        assertEquals(BgmType.SAMPLE, activity.getBgmType());
        assertEquals(secondSample, activity.getBgm().uri);
        assertEquals(WipeType.SQUARE, activity.getWipeType());
        assertEquals(new Rect(10, 10, 110, 110), activity.getWipeRect());
        assertTrue(activity.isCutVideo());
        assertEquals(200, activity.getVideoCutStartTime());
        assertEquals(400, activity.getVideoCutEndTime());
        assertEquals(Projection.BackgroundType.COLOR, activity.getBackgroundType());
        assertEquals(0xFF336699, activity.getBackgroundColor());
    }

    @Test
    public void exportedMovieOpensAsItIsAndIsSharedWithoutAnotherExport() throws Exception {
        File exported = new File(context.getCacheDir(), "exported.mp4");
        Files.copy(VideoTestClips.equirectangular(context).toPath(), exported.toPath());
        MediaEditEntry entry = new MediaEditEntry();
        entry.mediaType = MediaType.Video;
        // Only the exported path is set and origFilePath is left empty, so the editor opens the
        // file as an already exported movie.
        entry.exportedFilePath = exported.getAbsolutePath();
        MediaEditEntryDbAdapter.getInstance(context).save(entry);

        VideoEditMainActivity activity = Robolectric.buildActivity(VideoEditMainActivity.class,
                selected(new Intent(context, SelectTypeActivity.class).setData(Uri.fromFile(exported))
                        .putExtra("MediaEditEntry", entry.uuid))).setup().get();
        idle(300);
        assertTrue(activity.isMediaExported());
        assertTrue(activity.getState() instanceof PreviewEditState);
        // Edit and crop are hidden for an exported movie, as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.edit_top_edit_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.edit_top_video_crop_menu_button).getVisibility());

        click(activity, R.id.edit_top_share_button);
        // The temporary save is GONE from the share screen for an exported movie.
        assertEquals(View.GONE, activity.findViewById(R.id.temp_save_image).getVisibility());
        ViewGroup services = activity.findViewById(R.id.id_share_menu);
        assertEquals(7, services.getChildCount());      // no 360° save of an exported movie
        Thread.sleep(610);
        services.getChildAt(6).findViewById(R.id.share_button).performClick();   // other apps
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the real intent in EXTRA_INTENT; that inner intent carries the
        // exported file as its stream, with no further export, and the type video/mp4.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(exported), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("video/mp4", send.getType());
    }
}
