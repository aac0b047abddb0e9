/*
 * Drives the share screen of the video editor through one shared instance. onCreateView inflates
 * the share menu, wires its buttons, sets up the tilt-correction (transform) editor and builds the
 * list of share targets, and onExit hides that editor again. A share button records its choice in
 * mPosition and asks the activity to write the video. showShareMenu then reads mPosition together
 * with the Uri and MIME type stored by setWriteData, and dispatches to a gallery copy, the system
 * chooser, a direct app intent, the Youku upload path or the 360-degree export dialogs. Because
 * the instance is a singleton, its fields carry over between visits and are partly overwritten on
 * each onCreateView.
 */
package com.pelvilia.edit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.entity.MediaEditEntry;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector3;
import com.galvitro.entity.StoreReviewStatus;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.edit.helper.EditProjectionMenuHelper;
import com.calnotor.model.Projection;
import com.calnotor.model.Trimming;
import com.calnotor.utils.CheckClickable;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FileUtil;
import com.calnotor.view.GridLineView;
import com.calnotor.view.HintView;
import com.calnotor.view.ShareMenuView;
import com.calnotor.view.TransformEditView;
import com.calnotor.view.TrimmingFrameView;
import com.pelvilia.activity.GetYouKuCodeActivity;
import com.pelvilia.activity.ShareMovieActivity;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.export.Exporter;
import com.pelvilia.utils.MovieUtil;
import com.pelvilia.utils.SaveSphereVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEditState implements EditState {
    private static final Logger LOG = new Logger(ShareEditState.class.getSimpleName());
    /**
     * The only instance, returned by getInstance; state such as mPosition, mUri and mType lives
     * here and so persists between visits to the share screen.
     */
    private static final ShareEditState sSingleton = new ShareEditState();

    /**
     * Maps a share-title string resource id to the package of the app that receives a direct
     * share. It is filled once at class load, so the isChina check made then decides which
     * regional entries exist for the life of the process. The WeChat key is stored in localized
     * form and the others by raw id; shareDirect looks up the localized form of the tapped title
     * id.
     */
    private static final Map<Integer, String> sPackageMap;
    private static final String PACKAGE_NAME_FACEBOOK = "com.facebook.katana";
    private static final String PACKAGE_NAME_WECHAT = "com.tencent.mm";
    private static final String PACKAGE_NAME_QQ = "com.tencent.mobileqq";
    private static final String PACKAGE_NAME_YOUTUBE = "com.google.android.youtube";
    private static final String PACKAGE_NAME_YOUKU = "com.youku.phone";
    private static final String PACKAGE_NAME_INSTAGRAM = "com.instagram.android";
    private static final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";
    private static final String PACKAGE_NAME_VINE = "co.vine.android";

    /**
     * Minimum duration that checkFacebookMovieTime compares against MovieUtil.getDuration: a
     * duration of 999 is refused and 1000 passes.
     */
    private static final int FACEBOOK_MIN_VIDEO_TIME = 1 * 1000;

    /**
     * Youku API credentials, read from string resources in onCreateView only when
     * LocalizationUtil.isChina() is true, and passed unchanged to refreshToken.
     */
    private String clientId;
    private String clientSecret;


    /**
     * Request method, parameter encoding and grant type used to build the form body that
     * refreshToken posts to REFRESH_URL.
     */
    private final String POST_REQUEST = "POST";
    private final String URL_Encoder_UTF = "UTF-8";
    private final String GRANT_TYPE_REFRESH = "refresh_token";
    private final String REFRESH_URL = "https://openapi.youku.com/v2/oauth2/token";





    static {
        // The map is built mutable and then wrapped unmodifiable, so all later code can only read
        // it.
        final Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(R.string.share_instagram, PACKAGE_NAME_INSTAGRAM);
        map.put(R.string.share_facebook, PACKAGE_NAME_FACEBOOK);
        map.put(LocalizationUtil.getLocalizedResource(R.string.share_wechat), PACKAGE_NAME_WECHAT);
        // The two isChina blocks exclude each other, so exactly one regional group of targets is
        // registered: QQ and Youku, or WhatsApp, YouTube and Vine.
        if (LocalizationUtil.isChina()) {
            map.put(R.string.share_qq, PACKAGE_NAME_QQ);
            map.put(R.string.share_youku, PACKAGE_NAME_YOUKU);
        }
        if (!LocalizationUtil.isChina()) {
        map.put(R.string.share_whatsapp, PACKAGE_NAME_WHATSAPP);
        map.put(R.string.share_youtube, PACKAGE_NAME_YOUTUBE);
        map.put(R.string.share_vine, PACKAGE_NAME_VINE);
        }
        sPackageMap = Collections.unmodifiableMap(map);
    }
    private static final int INDEX_BACKGROUND_TYPE_COLOR = 0;
    private static final int INDEX_BACKGROUND_TYPE_IMAGE = 1;

    /**
     * Set from the StateContext on each onCreateView; the other methods read it and so assume
     * onCreateView has already run.
     */
    private VideoEditMainActivity mActivity;

    // setWriteDataで入れるデータ
    private EditType mEditType;
    /**
     * mUri is the written video used by the gallery, chooser and direct paths; mOriginalMovieUri
     * and mParameters feed the 360-degree export, and showShareMenu reloads both from the activity
     * before that export.
     */
    private Uri mUri;
    private Uri mOriginalMovieUri;
    /**
     * MIME type put on share intents; shareDirect also checks its "video" prefix for the Facebook
     * length check and the Youku branch.
     */
    private String mType;
    /**
     * Uri returned by the 360-degree export, kept so shareDirect can send it.
     */
    private Uri mExportedSphereUri;
    private Exporter.Parameters mParameters;
    /**
     * Pending share action: -1 means none, 100 means save to gallery, and any other value is an
     * index into mShareTitleIds. A button sets it before the activity writes the video, and
     * showShareMenu acts on it and then resets it to -1.
     */
    private int mPosition = -1;

    /**
     * Holds the menu container weakly so the singleton does not keep the view hierarchy alive
     * after the screen is gone.
     */
    WeakReference<View> mWeakRootView;
    protected Projection.ProjectionType mCurrentProjectionType;

    /**
     * Share text array.
     */
    private String[] mShareTitles;
    /**
     * Current choice in the 360-degree target dialog; reset to 0 each time that dialog opens and
     * read when its OK button is pressed.
     */
    int mSelectShareSphereVideoIndex;
    /**
     * Parallel arrays filled by setArray: entry i of mShareTitles, mShareTitleIds and
     * mShareIconIds describe the same menu button.
     */
    private int[] mShareIconIds;
    private int[] mShareTitleIds;
    /**
     * Latest listener installed by setMenuGlobalLayoutListener, kept in a field so the listener
     * can unregister itself.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    /**
     * -1 until the menu has been laid out, then the measured menu height in pixels that is passed
     * to shrinkViewSize.
     */
    private int mMenuHeight = -1;

    /**
     * Grid toggle for the tilt-correction editor; set to false whenever the editor opens or
     * closes, and flipped by the editor's grid button.
     */
    private boolean isVisibleGrid = false;

    /**
     * Refresh token handed to the worker thread in refreshToken; it is written before the thread
     * starts, so the thread sees the value.
     */
    private String refreshTaken;

    /**
     * Private so that sSingleton is the only instance.
     */
    private ShareEditState() {
        LOG.i("ShareEditState()");
    }

    public static ShareEditState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    /**
     * Builds the share screen each time the state is entered. It binds to the current activity,
     * clears the container and inflates the share layout into it, then hooks up the back,
     * temporary-save and gallery buttons. It hides temporary save when the video was already
     * exported or came from a crop state, and then sets up tilt correction and the share list.
     * Because the layout is inflated with the container as root, LayoutInflater returns the
     * container; the result is null when there is no activity or no inflater.
     */
    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup container) {
        LOG.i("onCreateView()");

        mActivity = (VideoEditMainActivity) stateContext.getActivity();


        View content = null;
        if (mActivity != null) {
            // Playback is started only when it is not already running.
            if (!mActivity.isPlaying()) {
                mActivity.doPlay(false);
            }
            mWeakRootView = new WeakReference<>(container);

            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                if (container != null) {
                    // Old menu views are removed and the height is reset to wrap content, so the
                    // share layout sizes the container rather than the previous state's height.
                    container.removeAllViews();
                    container.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                content = inflater.inflate(R.layout.edit_effect_menu_image_share, container);
                if (content != null) {
                    View.OnClickListener l = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onViewClicked(stateContext, v);
                        }
                    };

                    // menu_layout gets the activity's menu width, and its height follows its
                    // content.
                    LinearLayout menu_layout = mActivity.findViewById(R.id.menu_layout);

                    if (menu_layout != null) {
                        LinearLayout.LayoutParams  menuLayoutParams = new LinearLayout.LayoutParams(mActivity.getMenuWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                        menu_layout.setLayoutParams(menuLayoutParams);
                    }
                }
            }
            // Measures the menu after layout and shrinks the view by its height; see
            // setMenuGlobalLayoutListener.
            setMenuGlobalLayoutListener();

            ImageButton back = mActivity.findViewById(R.id.share_back_button);
            if (back != null) {
                View.OnClickListener l = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        onBackButton(stateContext);

                    }
                };
                back.setOnClickListener(l);
            }

            // Preview gestures and single taps are switched off while the share screen is shown.
            mActivity.setGestureEnabled(false);
            mActivity.setSingleTapEnabled(false);

            // Youku credentials are loaded only in China, the only region whose target map
            // contains Youku.
            if (LocalizationUtil.isChina()) {

                clientId = mActivity.getString(R.string.share_movie_client_id);
                clientSecret = mActivity.getString(R.string.share_movie_client_secret);

            }


            // mEditType must be set before setArray, which picks the icon set by its ordinal.
            mEditType = mActivity.getEditType();
            setArray();

            // 一時保存
            mActivity.findViewById(R.id.temp_save_image).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FAUtil.sendEvent("video_Temporarily_saved");
                    mActivity.saveEditInfo(null);
                }
            });
            View gallery = mActivity.findViewById(R.id.save_gallery_image);
            if (gallery != null) {
                gallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 100 marks the gallery action for showShareMenu, and then the activity
                        // writes the video.
                        mPosition = 100;
                        mActivity.writeVideo();

                    }
                });
            }

            //エクスポート済みまたはクロップ編集からの遷移の場合は一時保存ボタンを表示させない
            if (mActivity.isMediaExported() || mActivity.getBeforeState() instanceof VideoCropManualEditState || mActivity.getBeforeState() instanceof VideoCropSemiAutoEditState) {
                setTempSaveVisible(false);
            }


            // setTempSaveVisible(false) above also hid the transform button; setupTransform shows
            // it again unless there is no renderer or the media is exported.
            setupTransform();



            reloadShareList();
            // Posted so the hint runs after this layout pass, when the transform button has a
            // position in the window.
            container.post(() -> showFirstHint(mActivity));

        }


        // A trimming saved in the editor that is not ORIGINAL is passed back to the activity
        // together with its orientations and rectangle.
        Editor editor = Editor.getEditor();

        if (editor.getTrimmingType() != null && editor.getTrimmingType() != Trimming.TrimmingType.ORIGINAL) {
            mActivity.setTrimming(editor.getTrimmingType(), editor.getTrimmingOriginalOrientation(), editor.getTrimmingOrientation(), editor.getTrimmingRect());
        }

        return content;
    }

    /**
     * Registers a one-shot layout listener on the edit menu. On the first layout it records the
     * menu height, asks the activity on the UI thread to shrink the view by that height plus a 23
     * dp margin, and then removes itself so later layouts do not shrink the view again.
     * visibleTransform calls this again because switching modes changes the menu height.
     */
    public void setMenuGlobalLayoutListener(){

        final View menu = (View) mActivity.findViewById(R.id.edit_effect_menu);

        if(menu != null) {
            mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mMenuHeight = menu.getHeight();


                    mActivity.runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // 23 dp is converted to pixels and rounded by adding 0.5
                                    // before the cast: at density 3.0, 69.0 + 0.5 = 69.5 gives 69;
                                    // at 2.625, 60.375 + 0.5 = 60.875 gives 60.
                                    int margin = (int) (23 * mActivity.getResources().getDisplayMetrics().density + 0.5f);

                                    mActivity.shrinkViewSize(margin, mMenuHeight);
                                }
                            }

                    );

                    // Unregistering here makes the shrink happen once per registration.
                    menu.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);

                }
            };
            menu.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
        }

    }




    /**
     * Prepares tilt correction when a renderer exists and the media has not been exported. It
     * restores the saved rotation, or a zero vector when there is no edit data, and shows the
     * transform button with the grid hidden. It then wires the done, reset and open buttons and
     * the editor callbacks, so rotation changes in the editor reach the renderer. It ends by
     * copying the renderer rotation into the editor and enabling the renderer's transform.
     */
    private void setupTransform() {

        if (mActivity.renderer == null || mActivity.isMediaExported()) {
            return;
        }


        MediaEditEntry mediaEditEntry = mActivity.getMediaEditEntry();

        // A missing entry or missing edit data falls back to new Vector3(0.0).
        if (mediaEditEntry == null || mediaEditEntry.editData == null) {
            mActivity.renderer.setTransformRotation(new Vector3(0.0));
        } else {
            mActivity.renderer.setTransformRotation(mediaEditEntry.editData.transformRotation);
        }

        View root = mActivity.findViewById(R.id.activity_main);
        View transform = root.findViewById(R.id.btn_transform);
        transform.setVisibility(View.VISIBLE);
        TransformEditView transformEdit = root.findViewById(R.id.transform_edit);

        GridLineView gridLine = ((GridLineView) mActivity.findViewById(R.id.sphere_grid));
        gridLine.setVisibility(View.GONE);

        // The grid starts hidden each time the screen is built.
        isVisibleGrid = false;
        setVisibleGridLine(isVisibleGrid);

        View done = mActivity.findViewById(R.id.btn_transform_done);
        done.setOnClickListener(v -> {

            visibleTransform(false);

            isVisibleGrid = false;
            setVisibleGridLine(isVisibleGrid);
        });


        View reset = mActivity.findViewById(R.id.btn_transform_reset);
        // Reset sets the same zero vector on the editor and the renderer, and selects the Z axis.
        reset.setOnClickListener(v -> {

            FAUtil.sendEvent("video_tilt_correction_reset");

            Vector3 v3 = new Vector3(0.0);
            transformEdit.setTransformRotation(v3);
            transformEdit.setCurrentAxis(TransformEditView.Axis.AXIS_Z);
            mActivity.renderer.setTransformRotation(v3);

        });

        transform.setOnClickListener(v -> {

            FAUtil.sendEvent("video_tilt_correction_open");

            visibleTransform(true);

            isVisibleGrid = false;
            setVisibleGridLine(isVisibleGrid);

        });

        // Rotation changes go to the renderer as they happen, the grid button toggles
        // isVisibleGrid, and the end of a drag sends one analytics event named for its axis.
        transformEdit.setListener(new TransformEditView.TransformEditViewListener() {
            @Override
            public void onChangeTransformRotation(TransformEditView.Axis axis, Vector3 v) {
                mActivity.renderer.setTransformRotation(v);
            }

            @Override
            public void onTransformGrid() {

                isVisibleGrid = !isVisibleGrid;

                setVisibleGridLine(isVisibleGrid);

            }

            @Override
            public void onChangeTransformRotationEnd(TransformEditView.Axis axis) {

                String transAction = "";
                switch (axis) {
                    case AXIS_X:
                        transAction = "video_tilt_correction_change_x";
                        break;
                    case AXIS_Y:
                        transAction = "video_tilt_correction_change_y";
                        break;
                    case AXIS_Z:
                        transAction = "video_tilt_correction_change_z";
                        break;
                }
                FAUtil.sendEvent(transAction);
            }
        });

        // Syncs the editor display with the rotation the renderer now holds, which is the one
        // restored above.
        transformEdit.setTransformRotation(mActivity.renderer.getTransformRotation());
        mActivity.renderer.setTransformEnable(true);


    }

    /**
     * Switches between tilt-correction mode (editor, done and reset shown; save, share and
     * transform button hidden) and share mode (the reverse), then measures the menu again because
     * its height has changed.
     */
    private void visibleTransform(boolean visible){

        View save = mActivity.findViewById(R.id.save_button_layout);
        View share = mActivity.findViewById(R.id.share_list_layout);
        View transform = mActivity.findViewById(R.id.btn_transform);
        View done = mActivity.findViewById(R.id.btn_transform_done);
        View reset = mActivity.findViewById(R.id.btn_transform_reset);
        TransformEditView transformEdit = mActivity.findViewById(R.id.transform_edit);

        if (visible) {
            transformEdit.setVisibility(View.VISIBLE);
            save.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            done.setVisibility(View.VISIBLE);
            reset.setVisibility(View.VISIBLE);
            transform.setVisibility(View.GONE);

        } else {
            transformEdit.setVisibility(View.GONE);
            save.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
            done.setVisibility(View.GONE);
            reset.setVisibility(View.GONE);
            transform.setVisibility(View.VISIBLE);

        }

        setMenuGlobalLayoutListener();

    }

    /**
     * When the trimming frame is visible, the frame draws the grid itself; otherwise the separate
     * sphere grid view is shown or hidden. Only one of the two is touched on each call.
     */
    private void setVisibleGridLine(boolean visible){

        TrimmingFrameView frame = (TrimmingFrameView) mActivity.findViewById(R.id.sphere_main_trim);

        if(frame.getVisibility() == View.VISIBLE){
            frame.setVisibleGrid(visible);
        }
        else{
            GridLineView gridLine = ((GridLineView) mActivity.findViewById(R.id.sphere_grid));
            gridLine.setVisibility(visible? View.VISIBLE : View.GONE);
        }

    }

    /**
     * Shows the tilt-correction hint until a flag is stored. If the flag is false and the media is
     * not exported, it waits 500 ms and points the hint at the centre of the transform button.
     * When the hint reports back, the flag is committed and the method is called again; this time
     * it finds the flag true and does nothing.
     */
    private void showFirstHint(final VideoEditMainActivity activity) {
        final SharedPreferences preferences = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
        if (!preferences.getBoolean("hintVideoTiltCorrectionKey", false)) {
            if(!mActivity.isMediaExported()){
                final View transform = (View) activity.findViewById(R.id.btn_transform);

                transform.postDelayed(() -> {
                    // Hint geometry is the button centre in window coordinates, a horizontal size
                    // of half the width times 1.2, and the full height. A 100 px button gives 60,
                    // and a 101 px button also gives 60 because width / 2 is integer division.
                    int[] location = new int[2];
                    transform.getLocationInWindow(location);
                    activity.showHintView(
                            location[0] + transform.getWidth() / 2,
                            location[1] + transform.getHeight() / 2,
                            (int) (transform.getWidth() / 2 * 1.2),
                            transform.getHeight(),
                            HintView.HintType.VIDEO_TILT_CORRECTION,
                            (type) -> {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("hintVideoTiltCorrectionKey", true);
                                // commit updates the stored value before returning, so the
                                // repeated call below reads true and stops.
                                editor.commit();
                                showFirstHint(activity);
                            });
                }, 500);

            }
        }
    }


    /**
     * Leaves the screen by hiding the transform button, grid, done and reset controls, turning off
     * the renderer's transform and resetting its rotation to zero; setupTransform restores the
     * saved rotation on the next visit.
     */
    @Override
    public void onExit(StateContext stateContext) {
        LOG.i("onExit()");
        final View transform = (View) mActivity.findViewById(R.id.btn_transform);
        transform.setVisibility(View.GONE);
        transform.setOnClickListener(null);

        GridLineView gridLine = ((GridLineView) mActivity.findViewById(R.id.sphere_grid));
        gridLine.setVisibility(View.GONE);

        // Clears the trimming frame's grid when that frame is visible; otherwise it hides the
        // sphere grid again.
        setVisibleGridLine(false);

        View done = mActivity.findViewById(R.id.btn_transform_done);
        View reset = mActivity.findViewById(R.id.btn_transform_reset);
        done.setVisibility(View.GONE);
        reset.setVisibility(View.GONE);


        if (mActivity.renderer != null) {
            mActivity.renderer.setTransformEnable(false);
            mActivity.renderer.setTransformRotation(new Vector3(0.0));
        }

    }


    private boolean isNeedBackground() {
        LOG.i("isNeedBackground()");
        return Projection.ProjectionType.MIRROR_BALL.equals(mCurrentProjectionType) ||
                Projection.ProjectionType.EQUIRECTANGULAR.equals(mCurrentProjectionType);
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        LOG.i("onPrepareOptionsMenu()");
        return true;
    }

    /**
     * The toolbar back item and the screen's back button both go to onBackButton, and the press is
     * always reported as handled.
     */
    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        onBackButton(stateContext);
        return true;
    }

    /**
     * Undoes the share layout: it restores the view size, returns to preview mode, swaps the
     * headers and unlocks orientation. It then picks the next state: the crop state the user came
     * from when the media is not yet exported, otherwise the preview state.
     */
    private void onBackButton(StateContext stateContext) {

        LOG.i(String.format("onBackClicked()"));
        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();

        activity.expandViewSize();

        activity.backShareToPreview();

        activity.visibleShareHeaderView(false);
        activity.visiblePreviewHeaderView(true);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if ( !mActivity.isMediaExported() && activity.getBeforeState() instanceof VideoCropManualEditState ) {
            activity.setState(VideoCropManualEditState.getInstance());
        } else if(!mActivity.isMediaExported() && activity.getBeforeState() instanceof VideoCropSemiAutoEditState){
            activity.setState(VideoCropSemiAutoEditState.getInstance());
        }else {
            activity.setState(PreviewEditState.getInstance());
        }

    }



    /**
     * Clicks are debounced by CheckClickable, and a blocked click is still reported as handled
     * (true). Only the home item is acted on; other items return false.
     */
    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));

        if (!CheckClickable.isClickable()) {
            return true;
        }
        switch (item.getItemId()) {
            case android.R.id.home:
                return onBackClicked(stateContext, item);
        }

        return false;
    }


    /**
     * Logs the view's resource entry name and applies the click debounce; no action follows for
     * any view.
     */
    @Override
    public void onViewClicked(StateContext stateContext, View v) {
        LOG.i(String.format("onViewClicked(view:%s)", v.getResources().getResourceEntryName(v.getId())));

        if (!CheckClickable.isClickable()) {
            return;
        }
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int originDx, int prevDx) {
        LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)", originDx, prevDx));
    }


    private void setExclusiveChecked() {
        LOG.i("setExclusiveChecked()");

        View root = mWeakRootView.get();
        EditProjectionMenuHelper.setSelectedAll(root, false);
        EditProjectionMenuHelper.setSelected(root, mCurrentProjectionType, true);

    }


    private void setImage(Bitmap bitmap) {

        LOG.i("setImage()");
        ImageView image = (ImageView) mActivity.findViewById(R.id.share_preview_image);
        if (image != null) {
            if (mUri != null) {
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }
            }
        }
    }


    /**
     * Loads the share menu resources. Titles and their string ids always come from the CROP entry
     * of the localized text array, while icons come from the entry at mEditType's ordinal.
     * reloadShareList reads mShareIconIds[i] for each title index, so the chosen icon array needs
     * at least as many entries as the title array.
     */
    private void setArray() {

        LOG.i("setArray()");


            Resources res = mActivity.getResources();
            // The outer typed array holds one nested array resource per EditType; getResourceId
            // picks the nested one and returns 0 when the entry is missing.
            TypedArray textArray = res.obtainTypedArray(LocalizationUtil.getLocalizedResource(R.array.tpv_share_text_array));

            // テキストの位置はCROP固定
            int resourceId = textArray.getResourceId(EditType.CROP.ordinal(),0);
            mShareTitles = res.getStringArray(resourceId);
            TypedArray textIdArray = res.obtainTypedArray(resourceId);
            mShareTitleIds = new int[textIdArray.length()];
            // The same nested resource is read twice: as strings for display, and as ids for
            // matching in showShareMenu and shareDirect.
            for(int i= 0; i < textIdArray.length();++i){
                mShareTitleIds[i] = textIdArray.getResourceId(i,0);
            }

            TypedArray iconSetArray = res.obtainTypedArray(LocalizationUtil.getLocalizedResource(R.array.tpv_share_icon_array));
            TypedArray iconArray = res.obtainTypedArray(iconSetArray.getResourceId(mEditType.ordinal(), 0));
            mShareIconIds = new int[iconArray.length()];
            for (int i = 0; i < iconArray.length(); ++i) {
                mShareIconIds[i] = iconArray.getResourceId(i, 0);
            }
    }

    /**
     * Prepares a Youku upload. It copies the movie into a cache file and stores that file's path
     * under file_name. Then, if the network is up, it either starts GetYouKuCodeActivity when no
     * refresh token or no user name is stored ("none" is the default for a missing value), or
     * refreshes the token in the background. The copy and the stored path happen before the
     * network check, so they happen even when that check fails.
     */
    private void shareToYouku(Uri movieUri){

        File outputFile = FileUtil.getCacheTempFile(mActivity,"youku" + ".MP4");
        FileUtil.copyContent(mActivity, movieUri, outputFile);
        SharedPreferences pref = mActivity.getSharedPreferences("youkuData",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("file_name", outputFile.getAbsolutePath()).commit();

        String refreshToken = pref.getString("refresh_token", "none");
        String User_Name = pref.getString("user_name", "none");

        // Without a network, only a toast is shown and neither activity starts.
        if(!isNetworkAvailable(mActivity)){
            Toast.makeText(mActivity,
                    mActivity.getString(R.string.share_movie_network_disconnected), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        else if(refreshToken.equals("none") || User_Name.equals("none")) {
            Intent Act = new Intent(mActivity, GetYouKuCodeActivity.class);
            mActivity.startActivity(Act);
        }
        else {
            // refreshToken starts ShareMovieActivity once the refresh finishes, so any new tokens
            // are stored before ShareMovieActivity starts.
            refreshToken(clientId,clientSecret,GRANT_TYPE_REFRESH,refreshToken);
        }

    }

    /**
     * True only when an active network exists, reports connected and is in State.CONNECTED; a
     * missing ConnectivityManager or no active network gives false.
     */
    public boolean isNetworkAvailable(Activity activity) {
        Context context = activity.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The request runs on its own thread because network calls are not allowed on the main thread.
     * When it finishes, ShareMovieActivity is started on the UI thread. Any failure is only logged, and the
     * stored tokens are left as they were.
     */
    private void refreshToken(final String clientIdStr, final String clientSecretStr, final String grantTypeStr, String refreshTaken) {

        // The token reaches the thread through the field; because the write comes before t.start,
        // the thread is guaranteed to see it.
        this.refreshTaken = refreshTaken;
        // The activity is captured now so that the final UI step uses the activity that started
        // the refresh.
        final VideoEditMainActivity activity = mActivity;

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {

                HttpsURLConnection huc = null;
                try {
                    URL url = new URL(REFRESH_URL);
                    // Form body: each value is URL-encoded as UTF-8 and the key=value pairs are
                    // joined with &. After encoding every character is ASCII, so writeBytes, which
                    // keeps only the low byte of each char, sends them unchanged.
                    String params = "client_id=" + URLEncoder.encode(clientIdStr, URL_Encoder_UTF)
                            + "&client_secret=" + URLEncoder.encode(clientSecretStr, URL_Encoder_UTF)
                            + "&grant_type=" + URLEncoder.encode(grantTypeStr, URL_Encoder_UTF)
                            + "&refresh_token=" + URLEncoder.encode(ShareEditState.this.refreshTaken, URL_Encoder_UTF);
                    huc = (HttpsURLConnection) url.openConnection();
                    huc.setRequestMethod(POST_REQUEST);
                    DataOutputStream outputStream = new DataOutputStream(huc.getOutputStream());
                    outputStream.writeBytes(params);
                    outputStream.flush();
                    outputStream.close();

                    // getResponseCode completes the request and reads the status; only 200 is
                    // handled, and any other code goes straight on to the UI step.
                    int responseCode = huc.getResponseCode();

                    if (200 == responseCode) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buf = new byte[1024];
                        InputStream in = huc.getInputStream();
                        int len;
                        // Reads the whole body in 1024-byte chunks until read returns -1.
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                        in.close();
                        final String json = out.toString();
                        JSONObject jObject = new JSONObject(json);
                        SharedPreferences pref = mActivity
                                .getSharedPreferences("youkuData",
                                        Context.MODE_PRIVATE);
                        // getString throws JSONException when a key is absent, and that skips
                        // commit, so both tokens are saved together or not at all.
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("access_token",
                                jObject.getString("access_token"));
                        editor.putString("refresh_token",
                                jObject.getString("refresh_token"));
                        editor.commit();
                    }

                } catch (MalformedURLException e) {
                    Logger.e("ShareActivity_thetaVideo", "MalformedURLException");
                    e.printStackTrace();

                } catch (IOException e) {
                    Logger.e("ShareActivity_thetaVideo", "IOException");
                    e.printStackTrace();

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    if (huc != null) {
                        huc.disconnect();
                    }
                }

                // Runs after success and after every caught failure alike; the isDestroyed check
                // keeps it from starting an activity from one that is already gone.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!activity.isDestroyed()) {
                            Intent ola = new Intent(activity, ShareMovieActivity.class);
                            activity.startActivity(ola);
                        }
                    }
                });

            }

        });

        t.start();
    }

    /**
     * Facebookの共有可能な最低秒数をチェックする
     */
    boolean checkFacebookMovieTime(Uri movieUri) {
        LOG.i("checkFacebookMovieTime()");

        long duration = MovieUtil.getDuration(mActivity, movieUri);
        if (duration < FACEBOOK_MIN_VIDEO_TIME) {
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setMessage(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.str_252_cant_post_facebook)));
            alert.setPositiveButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), null);
            AlertDialog dlg = alert.create();
            dlg.show();
            return false;
        }
        return true;
    }

    /**
     * シェア先を選択する
     */
    @lombok.SneakyThrows
    void selectShareSphereVideo() {
        LOG.i("selectShareSphereVideo()");

        if ((mOriginalMovieUri != null) && (mParameters != null)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // A source that cannot be opened ends the flow after the retriever is released.
            try {
                retriever.setDataSource(mActivity, mOriginalMovieUri);
            } catch (RuntimeException ex) {
                LOG.w("selectShareSphereVideo() error. can not read movie param.", ex);
                retriever.release();
                return;
            }
            String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            // The retriever is released before parsing, since only the two metadata strings are
            // needed; they are parsed as decimal pixel counts.
            retriever.release();
            final int width = Integer.parseInt(widthStr);
            final int height = Integer.parseInt(heightStr);

            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setMessage(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.str_315_save_sphere_video_confirm)));
            alert.setPositiveButton(
                    mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LOG.i(String.format("selectShareSphereVideo() onClick(which:%d)", which));

                            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
                            // The selection starts at index 0 every time the list opens.
                            mSelectShareSphereVideoIndex = 0;
                            alert.setSingleChoiceItems(LocalizationUtil.getLocalizedResource(R.array.tpv_share_text_array_sphere), mSelectShareSphereVideoIndex, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int item) {
                                    LOG.i(String.format("selectShareSphereVideo() onClick(item:%s)", item));

                                    mSelectShareSphereVideoIndex = item;
                                }
                            });
                            alert.setPositiveButton(
                                    LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            LOG.i(String.format("selectShareSphereVideo() onClick(which:%d)", which));

                                            // The chosen index is mapped back to its string
                                            // resource id through the same localized array shown
                                            // in the list; getResourceId gives 0 when the entry is
                                            // not a resource.
                                            Resources res = mActivity.getResources();
                                            TypedArray textArray = res.obtainTypedArray(LocalizationUtil.getLocalizedResource(R.array.tpv_share_text_array_sphere));
                                            int id = -1;
                                            id = textArray.getResourceId(mSelectShareSphereVideoIndex, 0);

                                            // These branches only log; every choice continues to
                                            // confirmShareSphereVideo.
                                            if (id == LocalizationUtil.getLocalizedResource(R.string.share_gallery)) {
                                                LOG.d("share_gallery");
                                            }
                                            else if (id == R.string.share_facebook) {
                                                LOG.d("share_facebook");
                                            }
                                            else if (id == R.string.share_youtube) {
                                                LOG.d("share_youtube");
                                            }

                                            confirmShareSphereVideo(id, width, height);
                                        }
                                    });
                            alert.setNegativeButton(
                                    LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button),
                                    null);
                            AlertDialog dlg = alert.create();
                            dlg.show();
                        }
                    });
            alert.create().show();
            return;
        }
        LOG.d("selectShareSphereVideo() no movie file.");
    }

    /**
     * Asks for a final save confirmation. When either dimension exceeds the 2K size, the dialog
     * also carries encode_dialog, and ticking its checkbox replaces both dimensions with the 2K
     * width and height before shareSphereVideo runs. Smaller videos get no checkbox and keep their
     * original size.
     */
    void confirmShareSphereVideo(final int id, final int width, final int height) {
        LOG.i(String.format("confirmShareSphereVideo(id:%s, width:%s, height:%s)", id, width, height));

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_confirm));
        builder.setMessage(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.encode_dialog_save_confirm_message)));
        builder.setCancelable(true);
        builder.setPositiveButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.save)), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LOG.i(String.format("confirmShareSphereVideo() onClick(which:%d)", which));

                AlertDialog alertDialog = (AlertDialog) dialog;
                // findViewById returns null when the encode view was not added, which leaves
                // reduce false.
                CheckBox checkbox = (CheckBox) alertDialog.findViewById(R.id.encode_2k_checkbox);
                boolean reduce = false;
                if (checkbox != null) {
                    reduce = checkbox.isChecked();
                }
                int useWidth = width;
                int useHeight = height;
                if (reduce) {
                    useWidth = VideoEditMainActivity.VIDEO_2K_WIDTH;
                    useHeight = VideoEditMainActivity.VIDEO_2K_HEIGHT;
                }
                shareSphereVideo(id, useWidth, useHeight);
            }
        });
        builder.setNegativeButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);

        AlertDialog dialog = builder.create();
        // One dimension over the limit is enough, so a video exactly 2K wide but taller than the
        // 2K height still gets the option.
        if ((width > VideoEditMainActivity.VIDEO_2K_WIDTH) || (height > VideoEditMainActivity.VIDEO_2K_HEIGHT)) {
            View encodeDialogView = mActivity.getLayoutInflater().inflate(R.layout.encode_dialog, null);
            dialog.setView(encodeDialogView);
        }
        dialog.show();
    }

    /**
     * 動画をエクスポートする
     */
    void shareSphereVideo(final int id, final int width, final int height) {
        LOG.i(String.format("shareSphereVideo(id:%d, width:%d, height:%d)", id, width, height));

        ((CalnoTorApplication)mActivity.getApplication()).pauseMovieThumbnails(true);
        mActivity.doPause(false);
        mActivity.getHandler().post(new Runnable() {
            @Override
            public void run() {
                mActivity.movieEnabled(false);
            }
        });
        SaveSphereVideo saver = new SaveSphereVideo(mActivity, mOriginalMovieUri, width, height, mParameters, mActivity.getMovie().getQuaternionDataTable());
        saver.save(new SaveSphereVideo.SaveSphereVideoListener() {
            @Override
            public void onFinishEncode(Integer result, Uri uri) {
                ((CalnoTorApplication)mActivity.getApplication()).pauseMovieThumbnails(false);
                mActivity.movieEnabled(true);
                mActivity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mActivity == null || mActivity.isDestroyed()) {
                            return;
                        }
                        if (ShareEditState.this.equals(mActivity.getState())) {
                            mActivity.doPlay(false);
                        }
                    }
                }, 500);
                LOG.i(String.format("shareSphereVideo() onFinishEncode(result:%d, uri:%s)", result, uri));
                if (result == 0) {
                    // 停止成功
                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_cancel_messege), null);
                }
                else if(uri == null){
                    showOkDialog(LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_error_messege), null);
                }
                else {


                    // Only a non-zero result with a Uri reaches this branch.
                    mExportedSphereUri = uri;
                    // The gallery target needs no further step after the export; its analytics
                    // name depends on whether the user came from a crop state.
                    if (id == LocalizationUtil.getLocalizedResource(R.string.share_gallery)) {
                        if(mActivity.getBeforeState() instanceof VideoCropManualEditState || mActivity.getBeforeState() instanceof VideoCropSemiAutoEditState){

                            FAUtil.sendEvent("video_crop_360local");
                        }
                        else {

                            FAUtil.sendEvent("video_360local");
                        }
                        showOkDialog(LocalizationUtil.getLocalizedResource(R.string.share_finish_saving), null);
                    }else
                    {
                        //完了トーストを表示させる
                        Toast toast = Toast.makeText(mActivity.getApplicationContext(), LocalizationUtil.getLocalizedResource(R.string.timelapse_dialog_write_success_messege), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        // mType is set to video/mp4 so that shareDirect's Facebook length check
                        // and Youku branch treat the export as video and the intent carries that
                        // type.
                        mType = "video/mp4";

                        shareDirect(id, EditType.SPHERE, mExportedSphereUri);
                    }
                }
            }
        });
    }


    /**
     * 共有先を選択して送る   mUriにデータは保存済みの想定
     *
     * @param editType
     */
    private void shareOthers(EditType editType) {
        // Sends mUri with mType through the system chooser, counts the action toward the store
        // review status, and logs an analytics event whose name depends on whether the previous
        // state was a crop state. It relies on mType already holding the written video's type.
        LOG.i(String.format("shareOthers(editType:%s) ", editType, mUri));

        Uri writeUri = mUri;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mType);
        intent.putExtra(Intent.EXTRA_STREAM, writeUri);
        mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.edit_menu_share_title))));

        //「other」選択動作をカウントする
        StoreReviewStatus.getInstance().storeReviewDeal();

        if( mActivity.getBeforeState() instanceof VideoCropManualEditState || mActivity.getBeforeState() instanceof VideoCropSemiAutoEditState ){
            FAUtil.sendEvent("video_crop_other");
        }
        else{

        FAUtil.sendEvent("video_other");
        }

    }

    /**
     * idで指定されたアプリ経由でSNS投稿する
     *
     * @param titleId
     * @param editType
     * @param movieUri
     */
    private void shareDirect(int titleId, EditType editType, Uri movieUri) {
        // Sends movieUri straight to the one app chosen by titleId. A Facebook video shorter than
        // the minimum stops here with a dialog, and a Youku video goes to the API path instead.
        // Every other target looks up the package for the localized title id and starts
        // ACTION_SEND restricted to that package. On success, the analytics action depends on
        // sphere versus cropped type and on crop origin; if the app is not installed, its store
        // page is opened instead.
        LOG.i(String.format("shareDirect(editType:%S, movieUri:%s)", editType, movieUri));

        // Facebookで1秒に満たないムービーは投稿できない
        if (titleId == R.string.share_facebook) {
            if (mType.startsWith("video")) {
                if (!checkFacebookMovieTime(movieUri)) {
                    return;
                }
            }
        }

        // 優酷はAPIから送る
        if (titleId == LocalizationUtil.getLocalizedResource(R.string.share_youku)) {
            if (mType.startsWith("video")) {
                shareToYouku(movieUri);
                return;
            }
        }

        // 各アプリで送る
        final String packName = sPackageMap.get(LocalizationUtil.getLocalizedResource(titleId));
        try {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(packName);
            intent.setType(mType);
            intent.putExtra(Intent.EXTRA_STREAM, movieUri);
            mActivity.startActivity(intent);


            String action = "";
            if(EditType.SPHERE.equals(editType)){

                // Four analytics names result: sphere export or not, crossed with whether the
                // previous state was one of the two crop states.
                if( !(mActivity.getBeforeState() instanceof VideoCropManualEditState) && !(mActivity.getBeforeState() instanceof VideoCropSemiAutoEditState)) {
                   action = FAUtil.getSphereSnsAction(titleId);
                }
                else{

                   action = FAUtil.getSphereSnsActionCrop(titleId);
                }

            }
            else{

                if( !(mActivity.getBeforeState() instanceof VideoCropManualEditState)  && !(mActivity.getBeforeState() instanceof VideoCropSemiAutoEditState)) {
                     action = FAUtil.getVideoSnsAction(titleId);
                }
                else{

                     action = FAUtil.getCroppedSnsAction(titleId);
                }
            }
            
            //「other以外」選択動作をカウントする
            StoreReviewStatus.getInstance().storeReviewDeal();

            FAUtil.sendEvent(action);
        } catch (ActivityNotFoundException ex) {
            try {
                // インストールされていない
                LOG.w(ex.getMessage(), ex);
                // Builds a store details Uri for the package; opening it is tried once, and any
                // runtime failure is only logged.
                Uri uri = Uri.parse("market://details?id=" + packName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mActivity.startActivity(intent);
            } catch (RuntimeException e) {
                LOG.w(e.getMessage(), e);
            }
        }
    }

    /**
     * OKダイアログ表示
     *
     * @param message
     * @param ok
     */
    private void showOkDialog(int message, DialogInterface.OnClickListener ok) {
        LOG.i(String.format("showOkDialog()"));

        if (mActivity.isFinishing()) {
            return;
        }
        if (ok == null) {
            ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    LOG.i(String.format("showOkDialog() onClick(which:%s)", which));
                }
            };
        }
        new AlertDialog.Builder(mActivity).setMessage(mActivity.getString(message)).setCancelable(false)
                .setPositiveButton(mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), ok)
                .create().show();
    }

    /**
     * 動画エクスポートパラメータをセットする
     *
     * @param uri 変換後動画Uri(コンテントプロバイダ形式)
     * @param writeUri 変換前の動画Uri
     * @param type MIMEタイプ
     * @param parameters エクスポートパラメータ
     */
    public void setWriteData(Uri uri, Uri writeUri, String type, Exporter.Parameters parameters) {

        mUri = uri;
        mOriginalMovieUri = writeUri;

        mType = type;
        mParameters = parameters;
        if ((mType == null) || (mUri == null) || (mEditType == null)) {
            Toast.makeText(mActivity.getApplicationContext(),
                    mActivity.getString(LocalizationUtil.getLocalizedResource(R.string.err_data_corrupt)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     *  シェアボタンを選択したときの処理
     */
    public void showShareMenu() {
        if( mPosition == 100 ){
            mActivity.copyToGallery(mUri);
        } else {
            if (mShareTitleIds[mPosition] == LocalizationUtil.getLocalizedResource(R.string.str_306_save_sahare_sphere_video_newux)) {
                mParameters = mActivity.getExporterParams();
                mOriginalMovieUri = mActivity.getOrgMovieUri();
                selectShareSphereVideo();
            } else if ( mShareTitleIds[mPosition] == LocalizationUtil.getLocalizedResource(R.string.share_others) ) {
                if (mUri != null) {
                    shareOthers(EditType.CROP);
                }
            } else {
                if (mUri != null) {
                    shareDirect(mShareTitleIds[mPosition], EditType.CROP, mUri);
                }
            }
        }
        mPosition = -1;
    }

    /**
     * 一時保存ボタン表示切り替え処理
     */
    public void setTempSaveVisible(boolean visible){
        View view = (View) mActivity.findViewById(R.id.temp_save_image);
        if(view != null){
            if (visible) {
                view.setVisibility(View.VISIBLE);
            }
            else{
                view.setVisibility(View.GONE);
                mActivity.findViewById(R.id.btn_transform).setVisibility(View.GONE);
            }
        }
    }

    /**
     *  シェアすべきSNSの情報のリストを表示する
     */
    public void reloadShareList(){
        LinearLayout view = (LinearLayout) mActivity.findViewById(R.id.id_share_menu);
        if(view != null){
            if (view.getChildCount() > 0) {

                view.removeAllViews();
            }
            boolean isNeedSphere = true;
                // edit済みの場合、crop範囲指定省略など、isMediaExported()を利用する必要あり
            if (mActivity.isMediaExported()
                || mActivity.getBeforeState() instanceof VideoCropManualEditState
                || mActivity.getBeforeState() instanceof VideoCropSemiAutoEditState)
            {
                // エクスポート済みの場合もしくはフル尺でない場合は360動画保存機能を表示しない
                isNeedSphere = false;
            }

            for(int i = 0; i < mShareTitleIds.length ;++i){
                // 360書き出しが不要の場合は以降は飛ばす
                if(!isNeedSphere && mShareTitleIds[i] == LocalizationUtil.getLocalizedResource( R.string.str_306_save_sahare_sphere_video_newux))break;

                ShareMenuView menuView = new ShareMenuView(mActivity);
                menuView.setMenuText(mShareTitles[i]);
                menuView.setMenuIcon(mShareIconIds[i]);
                view.addView(menuView, new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

                menuView.findViewById(R.id.share_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View shareView) {
                        // The index is found by comparing the button's text with mShareTitles
                        // using == (reference equality). The last matching index wins, and no
                        // match leaves -1, so the click is ignored.
                        int positon = -1;
                        TextView menuText = (TextView) shareView.findViewById(R.id.share_icon_text);
                        for(int i = 0; i < mShareTitleIds.length; ++i) {
                            if (menuText.getText() == mShareTitles[i]) {
                                positon = i;
                            }
                        }

                        if(positon >= 0) {
                            LOG.i(String.format("setList() onItemClick(position:%s)", positon));
                            // The debounce is checked only after a match, so a rejected click
                            // leaves mPosition unchanged.
                            if (!CheckClickable.isClickable()) {
                                return;
                            }

                            mPosition = positon;

                            // The 360-degree entry goes straight to showShareMenu, which fetches
                            // the original movie Uri itself; other entries first need the activity
                            // to write the video.
                            if (mShareTitleIds[positon] == LocalizationUtil.getLocalizedResource(R.string.str_306_save_sahare_sphere_video_newux)) {
                                showShareMenu();
                            } else {
                                mActivity.writeVideo();
                            }
                        }
                    }
                });
            }
        }

    }
}
