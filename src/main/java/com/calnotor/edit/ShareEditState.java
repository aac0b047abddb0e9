/*
 * Drives the editor's final share-and-save screen through one shared EditState instance.
 * onCreateView inflates the menu, builds the share list from resource arrays chosen by share type,
 * and wires the save, back and tilt-correction controls. The caller first passes in the URIs, MIME
 * type and display size through setWriteData or setAnimationData. A tap then goes through
 * clickShareMenu: if nothing is saved yet it saves a cropped image or encodes the animation, then
 * calls itself again to send mSavedImageUri to a chooser, to a fixed package, or into the
 * sphere-image flow. Saves report through SaveCompletionCallback and a dialog posted to the UI
 * thread. A static stack of image URIs tells deleteCache which cached calnotor*.jpg files to keep
 * when the screen is left.
 */
package com.calnotor.edit;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Size;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector3;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.model.Projection;
import com.calnotor.utils.BitmapFileBuilder;
import com.calnotor.utils.CropUtil;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.utils.SaveSphereImage;
import com.calnotor.utils.UriUtil;
import com.calnotor.view.GridLineView;
import com.calnotor.view.HintView;
import com.calnotor.view.ShareMenuView;
import com.calnotor.view.TransformEditView;
import com.calnotor.view.TrimmingFrameView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

/**
 * All state lives in instance fields of one singleton, so values set by setWriteData stay across
 * visits until they are overwritten; init clears only mSavedImageUri.
 */
public class ShareEditState implements EditState {

    private static final Logger LOG =
            new Logger(ShareEditState.class.getSimpleName());

    /**
     * Target packages for direct sharing. shareDirect limits its send intent to one of these and,
     * when the app is not installed, opens the store page under the same package name.
     */
    private static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    private static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    private static final String PACKAGE_NAME_TWITTER = "com.twitter.android";
    private static final String PACKAGE_NAME_LINE = "jp.naver.line.android";
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_NAME_QQ = "com.tencent.mobileqq";
    private static final String PACKAGE_NAME_WEIBO = "com.sina.weibo";
    private static final String PACKAGE_NAME_YOUTUBE = "com.google.android.youtube";

    // for THETA m15
    private static final String CAMERA_MODEL_NAME_V15 = "RICOH THETA m15";

    /**
     * shareTheta compares these with the trimmed EXIF model tag; a match with either one makes it
     * try the v1 viewer component before the v2 ones.
     */
    private static final String CAMERA_MODEL_NAME_V1 = "RICOH THETA";

    /**
     * shareTheta opens these download pages when no viewer component can be started and
     * LocalizationUtil.isChina() is true: V1 after the model-matched chain fails, V2 after the
     * other chain fails.
     */
    private static final String URI_DOWNLOAD_CN_V2
            = "https://vendor.example/cn/support/download/android/s/";
    private static final String URI_DOWNLOAD_CN_V1
            = "https://vendor.example/cn/support/download/android/";

    /**
     * Maps a share title resource id to one package name, or to a package name plus a class name,
     * for shareDirect to send to.
     */
    private static final Map<Integer, String[]> sDestinationMap;

    static {
        // Runs once at class load, so the map is fixed for the life of the process. The
        // share_wechat and share_weibo keys go through getLocalizedResource; the other keys are
        // the plain ids.
        Map<Integer, String[]> map = new HashMap<>();
        map.put(R.string.share_instagram, new String[]{PACKAGE_NAME_INSTAGRAM});
        map.put(R.string.share_facebook, new String[]{PACKAGE_NAME_FACEBOOK});
        map.put(R.string.share_twitter, new String[]{PACKAGE_NAME_TWITTER});
        map.put(LocalizationUtil.getLocalizedResource(R.string.share_wechat),
                new String[]{PACKAGE_NAME_WECHAT});
        map.put(LocalizationUtil.getLocalizedResource(R.string.share_weibo),
                new String[]{PACKAGE_NAME_WEIBO});
        // The share_qq entry is added only when isChina() holds at class load; otherwise the map
        // has no key for that id.
        if (LocalizationUtil.isChina()) {
            map.put(R.string.share_qq, new String[]{PACKAGE_NAME_QQ});
        }
        map.put(R.string.share_line, new String[]{PACKAGE_NAME_LINE});
        map.put(R.string.share_whatsapp, new String[]{PACKAGE_NAME_WHATSAPP});
        map.put(R.string.share_youtube, new String[]{PACKAGE_NAME_YOUTUBE});
        sDestinationMap = map;
    }

    /**
     * One instance serves every visit to the share screen. Fields persist between visits except
     * where init, setWriteData or setAnimationData overwrite them.
     */
    private static final ShareEditState sSingleton = new ShareEditState();

    public static ShareEditState getInstance() {
        return sSingleton;
    }

    /**
     * Static, so it lasts as long as the singleton. It holds the edit-image URIs pushed by
     * setWriteData, and deleteCache keeps any cache file whose path equals one of them.
     */
    private static final Stack<Uri> sImageUriStack = new Stack<>();

    /**
     * Row positions in the share_text_array_sphere choice dialog: selectSphereShare maps 0 to a
     * gallery save and 1 to a save followed by shareTheta, so the array must list its rows in that
     * order.
     */
    private final int SHARE_SPHERE_INDEX_SAVE_GALLERY = 0;
    private final int SHARE_SPHERE_INDEX_SAVE_360SHARE = 1;
    /**
     * Reset to the gallery row each time the choice dialog opens, then updated as the user picks a
     * row.
     */
    private int mSelectSphereShareIndex = SHARE_SPHERE_INDEX_SAVE_GALLERY;
    /**
     * A weak reference, so storing the frame here does not keep it reachable once the activity
     * lets go of it.
     */
    WeakReference<View> mWeakRootView;

    private EditMainActivity2 mActivity;
    private String mAction;
    private String mMimeType;
    /**
     * Display size of the edited image. It is the base for every crop and trim scale and the
     * animation encode size, and it must be non-null in setWriteData because mImageOrientation is
     * derived from it.
     */
    private Point editDisplaySize;
    /**
     * The image the share flow works on. After a crop save it is replaced by the gallery URI, and
     * its old value is removed from sImageUriStack.
     */
    private Uri mImageUri;
    private ShareType mShareType;
    /**
     * What direct and chooser shares send. Null means nothing has been saved yet, which makes
     * clickShareMenu save before sharing. Video types, animation types and exported entries start
     * with it equal to mImageUri.
     */
    private Uri mSavedImageUri;
    /**
     * Source image whose file path is passed to BitmapFileBuilder.toFile and to
     * SaveSphereImage.save.
     */
    private Uri mOriginalImageUri;
    /**
     * Image rendered by SaveSphereImage; it is refreshed from the activity each time the sphere
     * menu item is tapped.
     */
    private Uri mCurrentImageUri;
    /**
     * PORTRAIT when the display width is less than its height, otherwise LANDSCAPE; CropUtil uses
     * it to choose crop sizes.
     */
    private CropUtil.Orientation mImageOrientation;
    /**
     * Parallel arrays filled by setArray: entry i of each array describes the same share menu
     * item.
     */
    private int[] mShareTitleIds;
    private String[] mShareTitles;
    private int[] mShareIconIds;
    /**
     * Kept in a field so the anonymous listener can remove itself after its first callback.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    /**
     * Whether the grid overlay should show. The transform view toggles it, and opening or closing
     * the panel turns it off.
     */
    private boolean isVisibleGrid = false;

    /**
     * Projection and background values captured from the shared Editor each time the view is
     * created.
     */
    protected Projection.ProjectionType mCurrentProjectionType;
    protected Projection.ProjectionType mInitialProjectionType;
    protected Projection.BackgroundType mInitialBgType;
    protected int mInitialBgColor;

    /**
     * Private, so getInstance is the only way to obtain the state.
     */
    private ShareEditState() {
    }

    @Override
    public void init() {
        // The next share must save afresh, because clickShareMenu saves only while this field is
        // null, unless setWriteData or setAnimationData sets it again.
        mSavedImageUri = null;
    }

    /**
     * Builds the share screen, and the order of steps matters: mShareType must be set before
     * setArray, setArray must run before reloadShareList, and isExported needs mActivity, so a
     * null activity returns null before any of them run.
     */
    @Override
    public View onCreateView(StateContext stateContext, ViewGroup frame) {
        EditMainActivity2 activity = (EditMainActivity2) stateContext.getActivity();
        mActivity = activity;
        if (mActivity == null) {
            return null;
        }
        // Converts between the two share-type enums by ordinal, so both enums must declare their
        // constants in the same order.
        mShareType = ShareType.fromOrdinal(mActivity.getShareType().ordinal());
        // Editing an animation overrides whatever share type the activity reported.
        if (mActivity.isEditAnimation()) {
            mShareType = ShareType.fromOrdinal(ShareType.ANIMATION.ordinal());
        }
        mActivity.setDetectionLongTapResetFilterEnable(true);
        mActivity.getOpenGLRenderer().setTransformEnable(true);

        // Stored weakly. frame may be null, in which case the clearing below is skipped.
        mWeakRootView = new WeakReference<>(frame);
        LayoutInflater inflater =
                (LayoutInflater) mActivity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;
        if (inflater != null) {
            if (frame != null) {
                frame.removeAllViews();
                // WRAP_CONTENT lets the frame take the menu's height. inflate attaches the layout
                // to frame and returns frame, or returns the new root when frame is null.
                frame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
            view = inflater.inflate(R.layout.edit_effect_menu_image_share, frame);
            if (view != null) {
                mActivity.visibleStampTextButton(false);

                LinearLayout layout = (LinearLayout)activity.findViewById(R.id.menu_layout);
                if (layout != null) {
                    // Fixes the menu's width to the activity's menu width and lets its height
                    // wrap.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.getMenuWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(params);
                }
            }
        }

        // Both edit toolbars are made invisible, not removed, while this screen shows.
        int[] ids =
                {
                        R.id.edit_tool_bar_light,
                        R.id.edit_tool_bar,
                };
        for (int id : ids) {
            View toolbar = activity.findViewById(id);
            if (toolbar != null) {
                toolbar.setVisibility(View.INVISIBLE);
            }
        }

        // Fills the title, id and icon arrays that reloadShareList and clickShareMenu read.
        setArray();

        View btnTemporarySave = activity.findViewById(R.id.temp_save_image);
        if (btnTemporarySave != null) {
            btnTemporarySave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FAUtil.sendEvent("pic_Temporarily_save");

                    // Saves edit info with no image URI, unlike the save paths, which pass the new
                    // gallery URI.
                    mActivity.saveEditInfo(null);
                }
            });
        }

        View btnSaveGalleryImage = activity.findViewById(R.id.save_gallery_image);
        if (btnSaveGalleryImage != null) {
            btnSaveGalleryImage.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // showSelectImageSizeDialog decides between the exported, animation and
                    // still-image save paths.
                    showSelectImageSizeDialog();
                }
            });
        }

        reloadShareList();

        // Exported entries get no temporary save, and hiding that button also hides the transform
        // button.
        if(isExported()) {
            setTempSaveVisible(false);
        }

        setupTransform();
        // Registers a one-shot listener that reports the menu's height after the next layout.
        setMenuGlobalLayoutListener();

        ImageButton btnBack = activity.findViewById(R.id.share_back_button);
        if (btnBack != null) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Goes back immediately, without the confirmation that onBackClicked shows for
                    // edited images.
                    onBackButton(stateContext);
                }
            });
        }

        final Editor editor = Editor.getEditor();
        // Read once per onCreateView from the shared Editor, after the view has been built.
        mCurrentProjectionType = mInitialProjectionType = editor.getProjectionType();
        mInitialBgType = editor.getBackgroundType();
        mInitialBgColor = editor.getBackgroundColor();

        // Restores the activity's trimming frame only when the editor holds a trim rectangle.
        if (editor.getTrimmingRect() != null) {
            mActivity.setTrimming(editor.getTrimmingType(), editor.getTrimmingOriginalOrientation(),
                    editor.getTrimmingOrientation(), editor.getTrimmingRect());
        }

        activity.setGestureEnabled(false);

        // Posted instead of called directly, so the hint runs after this method returns and the
        // inflated views are attached; the hint reads its anchor's size and window position.
        mActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                showFirstHint(mActivity);
            }
        });

        return view;
    }

    /**
     * Reports the menu's height once, on the next global layout, so the activity can shrink its
     * view to fit. visibleTransform calls this again whenever it changes which panels show.
     * Nothing is registered when the menu view is absent.
     */
    public void setMenuGlobalLayoutListener() {
        View menuView = mActivity.findViewById(R.id.edit_effect_image_menu);
        if (menuView != null) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mActivity.shrinkViewSize(menuView.getHeight());
                    // Removing the listener right away stops later layouts from shrinking the view
                    // again.
                    menuView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
                }
            };
            menuView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }
    }

    /**
     * Shows the tilt-correction hint pointing at the transform button, unless the hint flag is
     * already set in preferences or the entry is exported.
     */
    private void showFirstHint(EditMainActivity2 activity) {
        SharedPreferences sp = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        if(sp.getBoolean("hintPhotoTiltCorrectionKey", false)) {
            return;
        }
        if(isExported()) {
            return;
        }
        View hintView = activity.findViewById(R.id.btn_transform);
        if(hintView != null) {
            // 5 dp rounded to pixels: density 2.0 gives (int)(10 + 0.5) = 10, and density 2.625
            // gives (int)(13.125 + 0.5) = 13.
            int units = (int) (5 * activity.getResources().getDisplayMetrics().density + 0.5f);
            // Horizontal reach from the button's centre is half its width plus that margin; a 96
            // px button at density 2.0 gives 48 + 10 = 58.
            int deltaX = hintView.getWidth() / 2 + units;
            int[] location = new int[2];
            hintView.getLocationInWindow(location);
            // Anchors the hint at the button's centre in window coordinates.
            activity.showHintView(location[0] + hintView.getWidth() / 2, location[1] + hintView.getHeight() / 2,
                    deltaX, hintView.getHeight(), HintView.HintType.PHOTO_TILT_CORRECTION,
                    HintView.HintType.PHOTO_TILT_CORRECTION, () -> {
                // When the hint is dismissed, the flag is stored and the method runs its checks
                // again.
                activity.setPreferencesBoolean("hintPhotoTiltCorrectionKey", true);
                showFirstHint(activity);
            });
        }
    }

    /**
     * Prepares tilt correction: restores the saved rotation (or zero), shows the transform button,
     * hides the grid, and wires the open, done and reset buttons plus the rotation view's
     * listener. Exported entries skip all of it. The looked-up views are used without null checks,
     * so the layout must contain every one of them.
     */
    private void setupTransform() {
        if(isExported()) {
            return;
        }
        // A saved rotation comes from the edit entry's data; without one, rotation starts at zero
        // on all axes.
        if(mActivity.mEditEntry != null && mActivity.mEditEntry.editData != null) {
            mActivity.getOpenGLRenderer().setTransformRotation(mActivity.mEditEntry.editData.transformRotation);
        }
        else {
            mActivity.getOpenGLRenderer().setTransformRotation(new Vector3(0.0));
        }
        View activityRoot = mActivity.findViewById(R.id.activity_edit_main);
        View transformButton = activityRoot.findViewById(R.id.btn_transform);
        transformButton.setVisibility(View.VISIBLE);
        final TransformEditView transformEdit = (TransformEditView)activityRoot.findViewById(R.id.transform_edit);
        GridLineView gridView = (GridLineView)mActivity.findViewById(R.id.sphere_grid);
        gridView.setVisibility(View.GONE);
        isVisibleGrid = false;
        setVisibleGridLine(isVisibleGrid);

        View btnTransformDone = mActivity.findViewById(R.id.btn_transform_done);
        // Closing the panel also hides the grid.
        btnTransformDone.setOnClickListener(view -> {
            visibleTransform(false);
            isVisibleGrid = false;
            setVisibleGridLine(isVisibleGrid);
        });
        View btnTransformReset = mActivity.findViewById(R.id.btn_transform_reset);
        // Reset sets rotation back to zero in both the view and the renderer, and selects the Z
        // axis.
        btnTransformReset.setOnClickListener(view -> {
            FAUtil.sendEvent("photo_tilt_correction_reset");
            Vector3 newRotation = new Vector3(0.0);
            transformEdit.setTransformRotation(newRotation);
            transformEdit.setCurrentAxis(TransformEditView.Axis.AXIS_Z);
            mActivity.getOpenGLRenderer().setTransformRotation(newRotation);
        });
        transformButton.setOnClickListener(view -> {
            FAUtil.sendEvent("photo_tilt_correction_open");
            visibleTransform(true);
            isVisibleGrid = false;
            setVisibleGridLine(isVisibleGrid);
        });

        // Every rotation change goes straight to the renderer. The end of a drag only sends an
        // analytics event named after its axis.
        transformEdit.setListener(new TransformEditView.TransformEditViewListener() {
            @Override
            public void onChangeTransformRotation(TransformEditView.Axis axis, Vector3 rotation) {
                mActivity.getOpenGLRenderer().setTransformRotation(rotation);
            }

            @Override
            public void onTransformGrid() {
                isVisibleGrid = !isVisibleGrid;
                setVisibleGridLine(isVisibleGrid);
            }

            @Override
            public void onChangeTransformRotationEnd(TransformEditView.Axis axis) {
                // Stays empty when the axis matches none of the three cases.
                String eventName = "";
                switch (axis) {
                    case AXIS_X:
                        eventName = "photo_tilt_correction_change_x";
                        break;
                    case AXIS_Y:
                        eventName = "photo_tilt_correction_change_y";
                        break;
                    case AXIS_Z:
                        eventName = "photo_tilt_correction_change_z";
                        break;
                }
                FAUtil.sendEvent(eventName);
            }
        });
        // Syncs the view to the renderer's rotation, which is the saved or zero value set above.
        transformEdit.setTransformRotation(mActivity.getOpenGLRenderer().getTransformRotation());
    }

    /**
     * Swaps the save buttons and share list for the rotation controls, or the reverse. It then
     * measures the menu height again, because the visible panels changed.
     */
    private void visibleTransform(boolean visible) {
        View saveButtonLayout = mActivity.findViewById(R.id.save_button_layout);
        View shareListLayout = mActivity.findViewById(R.id.share_list_layout);
        View btnTransform = mActivity.findViewById(R.id.btn_transform);
        View btnTransformDone = mActivity.findViewById(R.id.btn_transform_done);
        View btnTransformReset = mActivity.findViewById(R.id.btn_transform_reset);
        TransformEditView transformEdit = (TransformEditView)mActivity.findViewById(R.id.transform_edit);
        if(visible) {
            transformEdit.setVisibility(View.VISIBLE);
            saveButtonLayout.setVisibility(View.GONE);
            shareListLayout.setVisibility(View.GONE);
            btnTransformDone.setVisibility(View.VISIBLE);
            btnTransformReset.setVisibility(View.VISIBLE);
            btnTransform.setVisibility(View.GONE);
        }
        else {
            transformEdit.setVisibility(View.GONE);
            saveButtonLayout.setVisibility(View.VISIBLE);
            shareListLayout.setVisibility(View.VISIBLE);
            btnTransformDone.setVisibility(View.GONE);
            btnTransformReset.setVisibility(View.GONE);
            btnTransform.setVisibility(View.VISIBLE);
        }
        setMenuGlobalLayoutListener();
    }

    /**
     * While the trimming frame is visible it draws the grid itself; otherwise the separate sphere
     * grid view shows or hides.
     */
    private void setVisibleGridLine(boolean isVisibleGrid) {
        TrimmingFrameView trimming = mActivity.findViewById(R.id.sphere_main_trim);
        if(trimming.getVisibility() == View.VISIBLE) {
            trimming.setVisibleGrid(isVisibleGrid);
        }
        else {
            GridLineView gridView = (GridLineView)mActivity.findViewById(R.id.sphere_grid);
            gridView.setVisibility(isVisibleGrid ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Leaving this state hides and unbinds the transform controls, resets the renderer's rotation
     * to zero and disables transform.
     */
    @Override
    public void onExit(StateContext context) {
        View transformButton = mActivity.findViewById(R.id.btn_transform);
        transformButton.setVisibility(View.GONE);
        transformButton.setOnClickListener(null);
        GridLineView gridView = (GridLineView)mActivity.findViewById(R.id.sphere_grid);
        gridView.setVisibility(View.GONE);
        setVisibleGridLine(false);
        View btnTransformDone = mActivity.findViewById(R.id.btn_transform_done);
        View btnTransformReset = mActivity.findViewById(R.id.btn_transform_reset);
        btnTransformDone.setVisibility(View.GONE);
        btnTransformReset.setVisibility(View.GONE);
        mActivity.getOpenGLRenderer().setTransformEnable(false);
        mActivity.getOpenGLRenderer().setTransformRotation(new Vector3(0.0));
    }

    @Override
    public void onHeightChanged(StateContext context, int base, int current) {
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext context, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext context, Menu menu) {
        return true;
    }

    @Override
    public GestureDetector.OnGestureListener getOnGestureListener(StateContext context) {
        return null;
    }

    @Override
    public void onViewClicked(StateContext context, View view) {
    }

    /**
     * Handles back from the menu. It asks for confirmation only when the editor reports edits, and
     * cancelling the dialog leaves the state as it is. It always returns true to consume the
     * event.
     */
    @Override
    public boolean onBackClicked(StateContext lStateContext, MenuItem item) {
        final EditMainActivity2 activity = (EditMainActivity2) lStateContext.getActivity();
        final Editor editor = Editor.getEditor();

        if (editor.isEdited()) {
            AlertDialog.Builder lBuilder = new AlertDialog.Builder(activity);
            lBuilder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            lBuilder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            lBuilder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int i) {
                            goBackScreen(lStateContext);
                        }
                    }
            );
            lBuilder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)),
                    null
            );
            lBuilder.create().show();
        } else {
            goBackScreen(lStateContext);
        }
        return true;
    }

    private void onBackButton(StateContext context) {
        goBackScreen(context);
    }

    /**
     * Returns to the preview state. Cached crop files are pruned for every share type except
     * VIDEO, and the activity goes back to the top unless the previous state was the preview
     * state.
     */
    private void goBackScreen(StateContext context) {
        final EditMainActivity2 activity = (EditMainActivity2) context.getActivity();
        if(mShareType != ShareType.VIDEO) {
            deleteCache();
        }
        if(PreviewEditState.getInstance() != activity.getBeforeState()) {
            activity.gotoTop();
        }
        ImageView snapShot = (ImageView) activity.findViewById(R.id.sphere_main_view_snapshot);
        if (snapShot.getVisibility() == View.VISIBLE) {
            snapShot.setVisibility(View.GONE);
        }

        activity.expandViewSize();
        activity.backShareToPreview();

        activity.visibleShareHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        // Clears any requested screen orientation before switching state.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        activity.setState(PreviewEditState.getInstance());
    }

    @Override
    public boolean onMenuItemClicked(StateContext context, MenuItem item) {
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                return onBackClicked(context, item);
            default:
                return false;
        }
    }
    /**
     * Prunes cached crop images. The current mImageUri is removed from the stack first, so its
     * file is deleted as well unless the same URI was pushed more than once, because Stack.remove
     * drops only the first match.
     */
    private void deleteCache() {
        LOG.i("deleteCache()");
        sImageUriStack.remove(mImageUri);
        File rootDir = new File(mActivity.getCacheDir().getAbsolutePath());
        // Only cache files named calnotor*.jpg are candidates. A file survives only if its
        // absolute path equals getPath() of some URI still on the stack.
        for (File listFile : rootDir.listFiles()) {
            if (listFile.isFile()) {
                String currentName = listFile.getName();
                if (currentName.startsWith("calnotor") && currentName.endsWith(".jpg")) {
                    boolean deleteFlag = true;
                    // With an empty stack, every matching file is deleted.
                    if (!sImageUriStack.empty()) {
                        final String currentPath = listFile.getAbsolutePath();
                        for (Uri origin : sImageUriStack) {
                            // Only the URI's path part is compared with the file's absolute path.
                            if (currentPath.equals(origin.getPath())) {
                                deleteFlag = false;
                                break;
                            }
                        }
                    }
                    if (deleteFlag) {
                        // The boolean result of delete is not checked.
                        listFile.delete();
                    }
                }
            }
        }
    }

    /**
     * Loads the menu for the current share type. share_text_array and share_icon_array are arrays
     * of array resources indexed by mShareType.ordinal(), so each needs an entry for every
     * ShareType, in order. Each nested icon array must be at least as long as its title array,
     * because reloadShareList reads both with the same index.
     */
    private void setArray() {
        LOG.i("setArray()");
        Resources resources = mActivity.getResources();
        TypedArray arrayList = resources.obtainTypedArray(LocalizationUtil.getLocalizedResource(R.array.share_text_array));
        // The nested array's strings become the item labels, and its item resource ids become the
        // ids that clickShareMenu compares against.
        int titlesId = arrayList.getResourceId(mShareType.ordinal(), 0);
        mShareTitles = resources.getStringArray(titlesId);

        TypedArray titleList = resources.obtainTypedArray(titlesId);
        mShareTitleIds = new int[titleList.length()];
        for (int i = 0; i < titleList.length(); i++) {
            mShareTitleIds[i] = titleList.getResourceId(i, 0);
        }
        // The values are copied out before the TypedArrays are recycled, as each must be recycled
        // once read.
        titleList.recycle();
        arrayList.recycle();

        TypedArray iconArrayList = resources.obtainTypedArray(LocalizationUtil.getLocalizedResource(R.array.share_icon_array));
        TypedArray iconList = resources.obtainTypedArray(iconArrayList.getResourceId(mShareType.ordinal(), 0));
        mShareIconIds = new int[iconList.length()];
        for (int i = 0; i < iconList.length(); i++) {
            mShareIconIds[i] = iconList.getResourceId(i, 0);
        }
        iconList.recycle();
        iconArrayList.recycle();
    }

    /**
     * Handles the save button in three ways. For an exported entry, a content URI counts as
     * already saved and any other URI is copied to the gallery. Animations go through the encode
     * confirmation. Still images get a size picker, and the chosen size is cropped, trimmed and
     * saved.
     */
    private void showSelectImageSizeDialog() {
        LOG.i("showSelectImageSizeDialog()");
        if(isExported()) {
            int message;
            Uri imageUri;
            // A content scheme is treated as already stored, so no copy is made.
            if("content".equalsIgnoreCase(mImageUri.getScheme())) {
                imageUri = mImageUri;
            }
            else {
                imageUri = saveGallery(mActivity.getApplication(), new File(mImageUri.getPath()), mMimeType);
            }
            if (imageUri != null) {
                message = LocalizationUtil.getLocalizedResource(R.string.share_finish_saving);
            }
            else {
                message = LocalizationUtil.getLocalizedResource(R.string.share_error_saving);
            }
            showOkDialogOnUiThread(message);

            StoreReviewStatus.getInstance().storeReviewDeal();
            return;
        }
        if (mShareType == ShareType.ANIMATION) {
            // The lambda's mSavedImageUri is the callback's result argument, not the field. A null
            // result without cancellation means the encode failed.
            saveAnimationWithConfirm((mSavedImageUri, isCanceled) -> {
                if (isCanceled) {
                    showOkDialogOnUiThread(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege));
                } else if (mSavedImageUri == null) {
                    showOkDialogOnUiThread(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege));
                } else {
                    showOkDialogOnUiThread(LocalizationUtil.getLocalizedResource(R.string.share_finish_saving));
                }
            });
            return;
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                mActivity.getEditDisplaySize();
                // Three crop sizes from the same display size and orientation, smallest to
                // largest, in the same order as the list rows.
                Point cropS = CropUtil.getCropScaleSize(editDisplaySize,
                        mImageOrientation, CropUtil.CropScale.SMALL);
                Point cropM = CropUtil.getCropScaleSize(editDisplaySize,
                        mImageOrientation, CropUtil.CropScale.MEDIUM);
                Point cropL = CropUtil.getCropScaleSize(editDisplaySize,
                        mImageOrientation, CropUtil.CropScale.LARGE);
                final Point[] sizeList = new Point[]{
                        cropS, cropM, cropL
                };
                // The slots stay null when the editor has no trim rectangle; trimedImageSize then
                // falls back to the crop size, and saveCropImage skips trimming.
                final Rect[] trimSizeList = new Rect[3];
                final Rect tempTrimRect = Editor.getEditor().getTrimmingRect();
                if (tempTrimRect != null) {
                    trimSizeList[0] = CropUtil.getScaleRect(editDisplaySize,
                            CropUtil.CropScale.SMALL, tempTrimRect);
                    trimSizeList[1] = CropUtil.getScaleRect(editDisplaySize,
                            CropUtil.CropScale.MEDIUM, tempTrimRect);
                    trimSizeList[2] = CropUtil.getScaleRect(editDisplaySize,
                            CropUtil.CropScale.LARGE, tempTrimRect);
                }
                // Labels show the trimmed size when trimming applies: a LARGE trim scaled to
                // 1200x800 is listed as 1200x800, not as the full crop size.
                Point small = trimedImageSize(cropS, trimSizeList[0]);
                Point medium = trimedImageSize(cropM, trimSizeList[1]);
                Point large = trimedImageSize(cropL, trimSizeList[2]);
                final Point[] imageSizeList = new Point[]{
                        small, medium, large
                };

                String[] items = {
                        mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.image_size_small), imageSizeList[0].x, imageSizeList[0].y),
                        mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.image_size_medium), imageSizeList[1].x, imageSizeList[1].y),
                        mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.image_size_large), imageSizeList[2].x, imageSizeList[2].y)
                };
                // i is the chosen row, 0 to 2, and indexes both the size array and the trim array.
                builder.setItems(items, (DialogInterface.OnClickListener) (dialogInterface, i) -> {
                    StoreReviewStatus.getInstance().storeReviewDeal();
                    mActivity.showProgressDialog();

                    saveCropImage(sizeList[i], trimSizeList[i], (mSavedImageUri, isCanceled) -> {
                        // The progress dialog is hidden 500 ms after the save reports back, and
                        // the result message follows.
                        mActivity.getHandler().postDelayed(() -> {
                            mActivity.hideProgressDialog();
                            showOkDialogOnUiThread(LocalizationUtil.getLocalizedResource(mSavedImageUri != null
                                    ? R.string.share_finish_saving : R.string.share_error_saving));
                        }, 500);
                    });
                });
                builder.setNegativeButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
                builder.create().show();
            }
        });
    }

    /**
     * Returns the size the saved image will have: the trim rectangle's width and height when a
     * rectangle is given, otherwise the crop size unchanged. For example, Rect(100, 50, 1300, 850)
     * gives 1200x800.
     */
    private Point trimedImageSize(Point size, Rect trimRect) {
        if(trimRect == null) {
            return size;
        }
        return new Point(trimRect.width(), trimRect.height());
    }

    /**
     * Asks in two steps on the UI thread: a confirmation first, then a single choice between a
     * gallery save and save-and-share. The choice goes on to saveSphereConfirm.
     */
    private void selectSphereShare() {
        LOG.i("selectSphereShare()");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.str_314_save_sphere_image_confirm)));
                builder.setPositiveButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int selectIndex) {
                        mSelectSphereShareIndex = SHARE_SPHERE_INDEX_SAVE_GALLERY;
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mActivity);
                        dialogBuilder.setSingleChoiceItems(LocalizationUtil.getLocalizedResource(R.array.share_text_array_sphere), mSelectSphereShareIndex, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mSelectSphereShareIndex = which;
                            }
                        });
                        dialogBuilder.setPositiveButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any other index does nothing.
                                if (mSelectSphereShareIndex == SHARE_SPHERE_INDEX_SAVE_GALLERY) {
                                    saveSphereConfirm(false);
                                } else if (mSelectSphereShareIndex == SHARE_SPHERE_INDEX_SAVE_360SHARE) {
                                    saveSphereConfirm(true);
                                }
                            }
                        });
                        dialogBuilder.setNegativeButton(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button), null);
                        dialogBuilder.create().show();
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * Takes a snapshot of the sphere view at the requested size and writes it, trimmed when a
     * rectangle is given, into the cache temp dir. It then copies the file to the gallery and
     * makes the gallery URI the new mImageUri and mSavedImageUri. The completion always runs with
     * isCanceled false, and its URI is null when the snapshot or any write fails.
     */
    private void saveCropImage(Point size, Rect trimRect, SaveCompletionCallback completion) {
        LOG.d("saveCropImage() " + size);
        mActivity.getSphereViewSnapShot((resultBitmap, bitmaps) -> {
            Uri image = null;
            if (resultBitmap != null) {
                File dirs = FileUtil.getCacheTempDir(mActivity);

                BitmapFileBuilder builder =
                        new BitmapFileBuilder(dirs, resultBitmap);

                if (trimRect != null) {
                    builder.trimmed(trimRect);
                }

                File file = builder.toFile(new File(UriUtil
                                .getPath(mActivity, mOriginalImageUri)),
                        false,
                        null);
                if (file != null) {
                    image = saveGallery(mActivity, file, mMimeType);
                    // The old image is removed from the stack so deleteCache may delete its cache
                    // file; the new gallery URI is not pushed.
                    sImageUriStack.remove(mImageUri);
                    mImageUri = image;
                    mActivity.saveEditInfo(mImageUri);
                    mSavedImageUri = image;
                }
            }
            completion.completion(image, false);
        }, size);
    }

    /**
     * Confirms before encoding; on confirm, the animation is encoded at the full display size with
     * the current trim. Dismissing the dialog calls no completion.
     */
    private void saveAnimationWithConfirm(SaveCompletionCallback completion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage(mActivity
                .getString(LocalizationUtil.getLocalizedResource(
                        R.string.encode_dialog_save_confirm_message)));
        builder.setCancelable(true);
        builder.setPositiveButton(
                mActivity.getString(
                        LocalizationUtil.getLocalizedResource(R.string.save)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {
                        Rect trimRect =
                                Editor.getEditor().getTrimmingRect();
                        saveAnimation(editDisplaySize,
                                trimRect,
                                completion);
                    }
                });
        builder.setNegativeButton(
                mActivity.getString(LocalizationUtil
                        .getLocalizedResource(
                                R.string.common_dialog_cancel_button)), null);
        builder.create().show();
    }

    /**
     * Encodes through the activity. On success the result becomes mSavedImageUri, and also
     * mImageUri if no image was set yet. The completion receives the raw result and cancel flag in
     * every case.
     */
    private void saveAnimation(Point size, Rect trimRect, SaveCompletionCallback completion) {
        mActivity.encodeAnimationVideo(new Size(size.x, size.y), trimRect, (savedImageUri, isCanceled) -> {
            if (savedImageUri != null && !isCanceled) {
                mSavedImageUri = savedImageUri;
                if (mImageUri == null) {
                    mImageUri = mSavedImageUri;
                }
                mActivity.saveEditInfo(mSavedImageUri);
            }
            completion.completion(savedImageUri, isCanceled);
        });
    }
    /**
     * Copies the file into the gallery unscaled.
     */
    public Uri saveGallery(Context context, File srcFile, String mimeType) {
        LOG.i(String.format("saveGallery(srcFile:%s, mimeType:%s)", srcFile, mimeType));
        return saveGallery(context, srcFile, mimeType, null);
    }

    /**
     * Copies srcFile into the gallery folder named by calnotor_save_file_path, keeping its file
     * name. A null or 1.0 scale copies the file as is. Any other scale first decodes, resizes and
     * rewrites a temporary copy: 0.5 on 4000x2000 gives 2000x1000, and the int casts drop
     * fractional pixels. Any failure returns null, and edit info is saved only on success.
     */
    public Uri saveGallery(Context context, File srcFile, String mimeType, Double scale) {
        LOG.i(String.format("saveGallery(srcFile:%s, mimeType:%s, scale:%s)", srcFile, mimeType, scale));
        Uri imageUri;
        StringBuilder fileName = new StringBuilder(srcFile.getName());
        String dst = context.getString(R.string.calnotor_save_file_path);
        if (scale == null || scale == 1.0) {
            imageUri = FileUtil.saveGalleryFromLocalFile(context, srcFile,
                    fileName.toString(), dst);
        } else {
            Bitmap bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath());
            if (bitmap != null) {
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale), false);
                if (newBitmap != null) {
                    File dirs = FileUtil.getCacheTempDir(context);
                    BitmapFileBuilder builder =
                            new BitmapFileBuilder(dirs, newBitmap);
                    File file = builder.toFile(new File(mOriginalImageUri
                                    .getPath()),
                            false, null);
                    imageUri = FileUtil.saveGalleryFromLocalFile(context, file,
                            fileName.toString(), dst);
                    // The temporary scaled file is removed after the copy, whatever the copy's
                    // result.
                    if(file.exists()){
                        file.delete();
                    }
                } else {
                    imageUri = null;
                }
            } else {
                imageUri = null;
            }
        }
        if (imageUri == null) {
            return null;
        }

        mActivity.saveEditInfo(imageUri);
        return imageUri;
    }
    /**
     * Shows a message with a single OK button. It goes through runOnUiThread, so save callbacks on
     * any thread can call it.
     */
    private void showOkDialogOnUiThread(int id) {
        LOG.i("showOkDialogOnUiThread()");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(mActivity)
                        .setMessage(mActivity.getString(id))
                        .setPositiveButton(
                                mActivity.getString(
                                        LocalizationUtil
                                                .getLocalizedResource(
                                                        R.string.common_dialog_ok_button)),
                                null)
                        .create().show();
            }
        });
    }

    /**
     * Lets the user pick any app that accepts mMimeType and sends it mSavedImageUri. The analytics
     * event depends on whether the MIME type starts with video.
     */
    private void shareOthers() {
        LOG.i("shareOthers()");
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mMimeType);
        intent.putExtra(Intent.EXTRA_STREAM, mSavedImageUri);
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(LocalizationUtil
                .getLocalizedResource(R.string.edit_menu_share_title))));
        StoreReviewStatus.getInstance().storeReviewDeal();
        FAUtil.sendEvent(mMimeType.startsWith("video") ?
                "ani_other" : "pic_Others");
    }

    /**
     * In milliseconds, compared against getVideoDuration. That method returns -1 when it cannot
     * read the file, so an unreadable video is refused as well.
     */
    private static final int FACEBOOK_MIN_VIDEO_TIME = 1000;

    /**
     * Sends mSavedImageUri to the package mapped for the title id. The lookup passes the id
     * through getLocalizedResource first. When the app is missing, the store page of the first
     * package opens instead, and a failure there is only logged.
     */
    private void shareDirect(int id) {
        LOG.i("shareDirect()");
        if (id == R.string.share_facebook) {
            // Videos shorter than 1000 ms cannot be posted to Facebook.
            if (mMimeType.startsWith("video")
                    && getVideoDuration(mSavedImageUri) < FACEBOOK_MIN_VIDEO_TIME) {
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(mActivity);
                builder.setMessage(mActivity.getString(LocalizationUtil
                        .getLocalizedResource(R.string.str_252_cant_post_facebook)));
                builder.setPositiveButton(mActivity
                        .getString(LocalizationUtil
                                .getLocalizedResource(R.string.common_dialog_ok_button)), null);
                builder.create().show();
                return;
            }
        }
        String[] destPackage = sDestinationMap.get(LocalizationUtil.getLocalizedResource(id));
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Every entry in the static map has one element, so setPackage is used; a two-element
            // entry would target a specific activity class instead.
            if (destPackage.length == 1) {
                intent.setPackage(destPackage[0]);
            } else if (destPackage.length == 2) {
                intent.setClassName(destPackage[0], destPackage[1]);
            }

            intent.setType(mMimeType);
            intent.putExtra(Intent.EXTRA_STREAM, mSavedImageUri);
            mActivity.startActivity(intent);

            // Event names: video MIME types are split into animation and other share types; every
            // other MIME type uses the image action.
            String cmdRes = mMimeType.startsWith("video")
                    ? ShareType.ANIMATION.equals(mShareType)
                            ? FAUtil.getAnimationSnsAction(id)
                            : FAUtil.getVideoSnsAction(id)
                    : FAUtil.getImageSnsAction(id);
            StoreReviewStatus.getInstance().storeReviewDeal();
            FAUtil.sendEvent(cmdRes);
            return;

        } catch (android.content.ActivityNotFoundException e) {
            try {
                LOG.w(e.getMessage(), e);
                Uri uri =
                        Uri.parse("market://details?id=" + destPackage[0]);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);

            } catch (RuntimeException failedToViewApp) {
                LOG.w(failedToViewApp.getMessage(), failedToViewApp);
            }
            return;

        }
    }

    /**
     * Confirms, then saves the sphere image. isShare is passed through and decides whether
     * shareTheta follows the save.
     */
    private void saveSphereConfirm(boolean isShare) {
        LOG.i(String.format("saveSphereConfirm(isShare:%s)", isShare));
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(LocalizationUtil
                .getLocalizedResource(R.string.common_dialog_confirm));
        builder.setMessage(mActivity
                .getString(LocalizationUtil
                        .getLocalizedResource(R.string.view_type_dialog_save_confirm_message)));
        builder.setCancelable(true);
        builder.setPositiveButton(
                mActivity.getString(
                        LocalizationUtil.getLocalizedResource(R.string.save)),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface,
                                        int i) {
                        saveSphereImage(isShare);
                    }
                });
        builder.setNegativeButton(
                mActivity.getString(LocalizationUtil
                        .getLocalizedResource(
                                R.string.common_dialog_cancel_button)), null);
        builder.create().show();

    }

    /**
     * Renders the current image with the editor's filter and corrections into a timestamped cache
     * file. It copies that file to the folder named by calnotor_export_movie_file_path, deletes
     * the temp file, and then either reports success or passes the gallery URI to shareTheta.
     * Errors and cancellation show messages instead.
     */
    private void saveSphereImage(boolean isShare) {
        LOG.i(String.format("saveSphereImage(isShare:%s)", isShare));
        Date date = new Date();
        // The name is "calnotor", an underscore-prefixed timestamp to the millisecond, and
        // ".jpg". It therefore matches the prefix and suffix that deleteCache selects.
        SimpleDateFormat format =
                new SimpleDateFormat("_yyyyMMddHHmmssSSS");
        String fileName = "calnotor"
                + format.format(date) + ".jpg";
        final File dstFile = FileUtil.getCacheTempFile(mActivity, fileName);
        final Editor editor = Editor.getEditor();
        final SaveSphereImage task = new SaveSphereImage(
                mActivity,
                mCurrentImageUri,
                null,
                editor.getFilterType(),
                editor.getImageCorrectionItems(),
                new SaveSphereImage.Listener() {
                    @Override
                    public void onComplete(File file) {
                        LOG.i("saveSphereImage() onComplete()");
                        if (file == null) {
                            showOkDialogOnUiThread(LocalizationUtil
                                            .getLocalizedResource(
                                                    R.string.timelapse_dialog_write_error_messege));
                            return;
                        }

                        Uri uri = FileUtil.saveGalleryFromLocalFile(mActivity,
                                file, fileName,
                                mActivity.getString(
                                        R.string.calnotor_export_movie_file_path));
                        if (uri == null) {
                            file.delete();
                            showOkDialogOnUiThread(LocalizationUtil
                                            .getLocalizedResource(
                                                    R.string.timelapse_dialog_write_error_messege));
                            return;
                        }

                        if (isShare) {
                            String modelName = null;
                            try {
                                // The model tag is read from the temp file before the file is
                                // deleted. A read failure leaves an empty name, which sends
                                // shareTheta down the chain that does not match either model
                                // constant.
                                ExifInterface exifInterface =
                                        new ExifInterface(file.getAbsolutePath()
                                        );
                                modelName = exifInterface.getAttribute(
                                        ExifInterface.TAG_MODEL);
                            } catch (IOException e) {
                                LOG.w(e.getMessage(), e);
                            }
                            if (modelName == null) {
                                modelName = "";
                            } else {
                                modelName = modelName.trim();
                            }
                            file.delete();
                            shareTheta(uri, modelName);
                        } else {
                            file.delete();
                            showOkDialogOnUiThread(LocalizationUtil
                                    .getLocalizedResource(
                                            R.string.share_finish_saving));
                        }
                    }

                    @Override
                    public void onCancelled() {
                        LOG.i("saveSphereImage() onCancelled()");
                        int msgId = LocalizationUtil.
                                getLocalizedResource(R.string.
                                        timelapse_dialog_write_cancel_messege);
                        showOkDialogOnUiThread(msgId);
                    }
                });
        // The analytics event is sent when the save starts, not when it completes.
        FAUtil.sendEvent(isShare ? "pic_360share"
                : "pic_360local");
        task.save(dstFile, new File(mOriginalImageUri.getPath()));
    }

    /**
     * Tries explicit viewer components in a fixed order and falls back to a store page. When
     * cameraName equals either model constant, it tries v1, then v2, then the old v2 class;
     * otherwise it tries v2, then the old v2 class. Each step moves on after an
     * ActivityNotFoundException or SecurityException. A failing store redirect ends in the outer
     * catch and is only logged.
     */
    private void shareTheta(Uri uri, String cameraName) {
        LOG.i(String.format("shareTheta(file:%s, modelName:%s)",
                uri.toString(), cameraName));
        String ver1PackageName =
                mActivity.getString(LocalizationUtil
                        .getLocalizedResource(R.string.theta_package_name_v1));
        String ver2PackageName =
                mActivity.getString(LocalizationUtil
                        .getLocalizedResource(R.string.theta_package_name_v2));
        String ver1ClassName =
                mActivity.getString(LocalizationUtil
                        .getLocalizedResource(R.string.theta_exported_class_name_v1));
        String ver2ClassName =
                mActivity.getString(LocalizationUtil
                        .getLocalizedResource(R.string.theta_exported_class_name_v2));
        String ver2ClassNameOld =
                mActivity.getString(LocalizationUtil
                        .getLocalizedResource(R.string.theta_exported_class_name_v2_old));
        try {
            // The only caller passes a trimmed string and never null, so equals can be called on
            // cameraName directly.
            if (cameraName.equals(CAMERA_MODEL_NAME_V1) ||
                    CAMERA_MODEL_NAME_V15.equals(cameraName)) {
                LOG.i(String.format("shareTheta(%s) THETA m15", cameraName));
                try {
                    requestTheta(uri, ver1PackageName,
                            ver1ClassName, mActivity);
                } catch (ActivityNotFoundException | SecurityException e) {
                    LOG.w(e.getMessage(), e);
                    try {
                        requestTheta(uri, ver2PackageName,
                                ver2ClassName, mActivity);
                    } catch (ActivityNotFoundException |
                            SecurityException e1) {
                        try {
                            requestTheta(uri, ver2PackageName,
                                    ver2ClassNameOld, mActivity);
                        } catch (ActivityNotFoundException |
                                SecurityException e2) {
                            LOG.w(e.getMessage(), e);
                            // The region decides the store: a fixed download page when isChina()
                            // holds, otherwise the market page of the v1 package.
                            if (LocalizationUtil.isChina()) {
                                redirectToMarketCN(
                                        URI_DOWNLOAD_CN_V1, mActivity);
                            } else {
                                redirectToMarket(ver1PackageName,
                                        mActivity);
                            }
                        }
                    }
                }
            } else {
                LOG.i(String.format("shareTheta(%s) other", cameraName));
                try {
                    requestTheta(uri, ver2PackageName,
                            ver2ClassName, mActivity);
                } catch (ActivityNotFoundException |
                        SecurityException thetaNotInstalled) {
                    try {
                        requestTheta(uri, ver2PackageName, ver2ClassNameOld, mActivity);
                    } catch (ActivityNotFoundException |
                            SecurityException thetaNotInstalled2) {
                        if (LocalizationUtil.isChina()) {
                            redirectToMarketCN(URI_DOWNLOAD_CN_V2,
                                    mActivity);
                        } else {
                            redirectToMarket(ver2PackageName, mActivity);
                        }
                    }

                }
            }
        } catch (RuntimeException failedToViewApp) {
            LOG.w(failedToViewApp.getMessage(), failedToViewApp);
        }
    }


    /**
     * Starts an explicit intent for the given component with the URI as EXTRA_STREAM and no action
     * or type. A missing or inaccessible component makes startActivity throw, and shareTheta
     * catches that.
     */
    private void requestTheta(Uri uri, String packageName, String className,
                              EditMainActivity2 activity) {
        LOG.i(String.format("requestTheta(uri:%s, packageName:%s)",
                uri, className));
        Intent intentThetaViewer = new Intent();
        intentThetaViewer.setClassName(packageName, className);
        intentThetaViewer.putExtra(Intent.EXTRA_STREAM, uri);
        activity.startActivity(intentThetaViewer);
    }

    /**
     * Opens the app's store page through a market: URI; startActivity throws if nothing handles
     * that URI.
     */
    private void redirectToMarket(String packageName,
                                  EditMainActivity2 activity) {
        LOG.i(String.format("redirectToMarket(packageName:%s)", packageName));
        Uri uri =
                Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);
    }

    private void redirectToMarketCN(String uri,
                                    EditMainActivity2 activity) {
        Uri uriCn = Uri.parse(uri);
        Intent cnIntent = new Intent(Intent.ACTION_VIEW, uriCn);
        activity.startActivity(cnIntent);
    }

    /**
     * Returns the duration in milliseconds from the metadata retriever, or -1 when the source
     * cannot be read or the key is missing. parseInt on a null value throws and falls into the
     * same catch.
     */
    private int getVideoDuration(Uri filePath) {
        LOG.i(String
                .format("getVideoDuration(filepath:%s)", filePath.toString()));
        MediaMetadataRetriever retriever = null;
        try {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mActivity, filePath);
            String duration =
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int retDuration = Integer.parseInt(duration);
            // The retriever is released on both the success and failure paths.
            retriever.release();
            return retDuration;
        } catch (Exception e) {
            LOG.d("getVideoDuration() error: " + filePath, e);
            if (retriever != null) {
                try {
                    retriever.release();
                } catch (IOException ioe) {
                    LOG.d("release() error: " + filePath, ioe);
                }
            }
            return -1;
        }

    }

    /**
     * Dispatches a tap on share item index; -1 means no item matched, and nothing happens. The
     * sphere item always starts its own flow. Any other item first saves when nothing is saved yet
     * (encoding the animation, or a LARGE crop) and, on success, calls itself with the same index.
     * That call finds mSavedImageUri set and goes on to share. Example: tapping the gallery item
     * with nothing saved writes the LARGE crop, calls itself again and stops at the gallery
     * branch.
     */
    public void clickShareMenu(int index) {
        if (index >= 0) {
            if (mShareTitleIds[index] ==
                    LocalizationUtil.getLocalizedResource(R.string.str_305_save_sahare_sphere_image_newux)) {
                mCurrentImageUri = mActivity.getCurentImageUri();
                selectSphereShare();
                return;
            } else {
                if (mSavedImageUri == null) {
                    if (mShareType == ShareType.ANIMATION) {
                        // The callback's parameters shadow the field. saveAnimation has already
                        // set the field before this callback runs, so the call back into
                        // clickShareMenu goes on to share.
                        saveAnimationWithConfirm((mSavedImageUri, isCanceled) -> {
                            if (isCanceled) {
                                showOkDialogOnUiThread(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege));
                            } else if (mSavedImageUri == null) {
                                showOkDialogOnUiThread(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege));
                            } else {
                                clickShareMenu(index);
                            }
                        });
                    } else {
                        // Saving before a share always uses the LARGE size, trimmed when the
                        // editor has a rectangle.
                        Point cropL = CropUtil.getCropScaleSize(editDisplaySize, mImageOrientation, CropUtil.CropScale.LARGE);
                        Rect trimRect = Editor.getEditor().getTrimmingRect();
                        if (trimRect != null) {
                            trimRect = CropUtil.getScaleRect(editDisplaySize, CropUtil.CropScale.LARGE, trimRect);
                        }
                        mActivity.showProgressDialog();
                        saveCropImage(cropL, trimRect, (mSavedImageUri, isCanceled) -> {
                            mActivity.getHandler().postDelayed(() -> {
                                mActivity.hideProgressDialog();
                                if (mSavedImageUri == null) {
                                    showOkDialogOnUiThread(LocalizationUtil.getLocalizedResource(R.string.share_error_saving));
                                } else {
                                    clickShareMenu(index);
                                }
                            }, 500);
                        });
                    }
                    return;
                }
            }
            // Reaching here with the gallery item means a saved image already exists, so nothing
            // more runs.
            if (mShareTitleIds[index] == LocalizationUtil.getLocalizedResource(R.string.share_gallery)) {
                LOG.d("Nothing to do");
            } else if (mShareTitleIds[index] ==
                    LocalizationUtil.getLocalizedResource(R.string.str_305_save_sahare_sphere_image_newux)) {
                LOG.d("Nothing to do");
            } else if (mShareTitleIds[index] == LocalizationUtil.getLocalizedResource(R.string.share_others)) {
                if (mSavedImageUri != null) {
                    shareOthers();
                }
            } else {
                if (mSavedImageUri != null) {
                    shareDirect(mShareTitleIds[index]);
                }
            }
        }
    }

    /**
     * The activity calls this before sharing to pass in the image and its context. action,
     * originalUri and currentImageUri keep their previous values when passed null. Video,
     * animation and exported entries are ready to share as given. Other images are pushed on
     * sImageUriStack so deleteCache keeps their cache file.
     */
    public void setWriteData(String action, String mimeType, Uri imageUri,
                             ShareType type, Uri originalUri, Uri currentImageUri,
                             Point editDisplaySize) {
        if (action != null) {
            mAction = action;
        }
        this.editDisplaySize = editDisplaySize;
        mMimeType = mimeType;
        mImageUri = imageUri;
        mShareType = type;
        if (originalUri != null) {
            mOriginalImageUri = originalUri;
        }
        if (currentImageUri != null) {
            mCurrentImageUri = currentImageUri;
        }
        if (ShareType.VIDEO.equals(mShareType)
                || ShareType.ANIMATION.equals(mShareType)) {
            mSavedImageUri = mImageUri;
        } else if (mActivity != null && isExported()) {
            mSavedImageUri = mImageUri;
        } else {
            sImageUriStack.push(mImageUri);
        }
        // Width less than height means portrait: 1080x1920 gives PORTRAIT, and a square 1000x1000
        // gives LANDSCAPE.
        mImageOrientation = editDisplaySize.x < editDisplaySize.y
                ? CropUtil.Orientation.PORTRAIT
                : CropUtil.Orientation.LANDSCAPE;
    }

    /**
     * A lighter setter for animation data. It leaves action, the original URI and the current URI
     * unchanged, never touches sImageUriStack, and changes mSavedImageUri only for video or
     * animation types.
     */
    public void setAnimationData(String mimeType, Uri imageUri, ShareType type,
                                 Point editDisplaySize) {
        mMimeType = mimeType;
        mImageUri = imageUri;
        mShareType = type;
        this.editDisplaySize = editDisplaySize;
        if (ShareType.VIDEO.equals(mShareType)
                || ShareType.ANIMATION.equals(mShareType)) {
            mSavedImageUri = mImageUri;
        }
    }

    /**
     * Hiding the temporary save button also hides the transform button; showing it again does not
     * bring the transform button back.
     */
    public void setTempSaveVisible(boolean visible) {
        View btnTemporarySave = mActivity.findViewById(R.id.temp_save_image);
        if (btnTemporarySave != null) {
            if (visible) {
                btnTemporarySave.setVisibility(View.VISIBLE);
            } else {
                btnTemporarySave.setVisibility(View.GONE);
                View btnTransform = mActivity.findViewById(R.id.btn_transform);
                btnTransform.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An entry without edit data counts as not exported.
     */
    private boolean isExported() {
        if(mActivity.mEditEntry != null) {
            return mActivity.mEditEntry.isExported();
        }
        return false;
    }

    /**
     * Rebuilds the share list from the parallel arrays. For exported entries the loop stops at the
     * sphere item, so that item and every item after it are left out. Each button finds its own
     * index by scanning the titles for the clicked label's text.
     */
    public void reloadShareList() {
        LinearLayout shareListView = (LinearLayout) mActivity.findViewById(R.id.id_share_menu);
        if (shareListView == null) {
            return;
        }
        if (shareListView.getChildCount() > 0) {
            shareListView.removeAllViews();
        }
        boolean isExported = isExported();
        for (int i = 0; i < mShareTitleIds.length; i++) {
            if (isExported &&
                mShareTitleIds[i] == LocalizationUtil.getLocalizedResource(R.string.str_305_save_sahare_sphere_image_newux)) {
                break;
            }
            ShareMenuView shareMenuView = new ShareMenuView(mActivity);
            shareMenuView.setMenuText(mShareTitles[i]);
            shareMenuView.setMenuIcon(mShareIconIds[i]);
            shareListView.addView(shareMenuView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            View btn = shareMenuView.findViewById(R.id.share_button);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TextView menuText = (TextView) v.findViewById(R.id.share_icon_text);
                    int index = -1;
                    for (int j = 0; j < mShareTitleIds.length; j++) {
                        // The last matching title wins. If nothing matches, index stays -1, and
                        // clickShareMenu ignores it.
                        if (menuText.getText() == mShareTitles[j]) {
                            index = j;
                        }
                    }
                    clickShareMenu(index);
                }
            });
        }
    }

    /**
     * Result of a save: resultUri is null when nothing was written. saveCropImage always passes
     * false for isCanceled, while saveAnimation forwards the encoder's flag.
     */
    interface SaveCompletionCallback {
        void completion(Uri resultUri, boolean isCanceled);
    }

}
