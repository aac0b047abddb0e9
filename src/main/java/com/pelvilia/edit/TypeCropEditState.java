/*
 * Runs the video editor's crop-size screen as a single shared EditState. onCreateView puts the
 * crop-size menu into the given container, wires the back and write buttons, records the Editor's
 * current trimming and lets the user touch and edit the TrimmingFrameView. Choosing a size in the
 * sub-menu calls onCropSizeChanged, which sets the frame's type and shows or hides the frame.
 * Choosing another main-menu item calls onMainMenuChanged, which moves to another state. onExit
 * reads the frame's final type, orientations and rectangle and writes them to both the activity
 * and the Editor. It also saves the sub-menu scroll offset so the next onCreateView can restore
 * it.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.CalnoTorApplication;
import com.calnotor.model.Trimming;
import com.calnotor.utils.FAUtil;
import com.calnotor.view.MainMenuView;
import com.calnotor.view.TrimmingFrameView;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.model.Bgm;
import com.pelvilia.utils.MovieExtractor;
import com.pelvilia.view.CropSizeMenuView;
import com.pelvilia.view.VideoMainMenuView;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

public class TypeCropEditState implements EditState, EditState.ViewOrientation,  MainMenuView.OnMainMenuClickListener, CropSizeMenuView.OnCropSizeClickListener {
    private static final Logger LOG = new Logger(ProjectionEditState.class.getSimpleName());

    /**
     * The one instance returned by getInstance, so every field below keeps its value from one
     * visit to this screen to the next until it is overwritten.
     */
    private static final TypeCropEditState sSingleton = new TypeCropEditState();

    /**
     * A strong reference read by onCropSizeChanged, while onMainMenuChanged uses weakStateContext
     * and returns early if it has been cleared; both are set only in onCreateView, so neither
     * callback can run before it.
     */
    StateContext stateContext;
    WeakReference<View> mWeakRootView;
    WeakReference<StateContext> weakStateContext;

    /**
     * Trimming values as the Editor held them when this screen opened, before any change here;
     * mInitialTrimmingType also picks the highlighted sub-menu entry.
     */
    private int mInitialTrimmingOriginalOrientation;
    private int mInitialTrimmingOrientation;
    private Rect mInitialTrimmingRect;
    private Trimming.TrimmingType mInitialTrimmingType;

    /**
     * Horizontal scroll offset of the crop-size sub-menu; onExit saves it and onCreateView
     * reapplies it, and init sets it back to zero.
     */
    int mScrollX;

    /**
     * シングルトン
     *
     * @return TypeCropEditState
     */
    public static EditState getInstance() {
        return sSingleton;
    }

    @Override
    public void init() {
        // Zero makes onCreateView skip the scroll restore, so the sub-menu opens at its start.
        mScrollX = 0;
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup rootView) {
        LOG.i("onCreateView()");
        // If there is no activity, no views are touched and onCreateView returns null.
        VideoEditMainActivity act = (VideoEditMainActivity)stateContext.getActivity();
        this.stateContext = stateContext;
        weakStateContext = new WeakReference(stateContext);
        View inflate;

        // view処理
        if(act != null) {
            mWeakRootView = new WeakReference<>(rootView);
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null) {
                if(rootView != null) {
                    // Clears the previous state's menu out of the shared container so the inflate
                    // below adds only this layout, and WRAP_CONTENT lets the container resize to
                    // the new menu.
                    rootView.removeAllViews();
                    rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mWeakRootView = new WeakReference<>(rootView);
                }

                // When rootView is not null, LayoutInflater attaches the layout to it and returns
                // rootView, so the later findViewById calls on inflate search the whole container.
                inflate = inflater.inflate(R.layout.edit_effect_menu_video_crop_size, rootView);
                if (inflate != null) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onViewClicked(stateContext, v);
                        }
                    };

                    LinearLayout menuLayout = (LinearLayout) act.findViewById(R.id.menu_layout);
                    if(menuLayout != null) {
                        menuLayout.setLayoutParams(new LinearLayout.LayoutParams(act.getMenuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                    // Picks the rounded or square menu backgrounds for the orientation the device
                    // has right now.
                    changeCorner(act, act.getResources().getConfiguration().orientation);
                    act.firstChangeSeekMenuLayout();
                }

                TrimmingFrameView tfv = (TrimmingFrameView)act.findViewById(R.id.sphere_main_trim);
                // ORIGINAL means no crop frame; any other type makes the frame visible and
                // editable, and the frame is redrawn.
                tfv.setTrimmingFrameChange(false);
                if(!Trimming.TrimmingType.ORIGINAL.equals(tfv.getTrimmingType())) {
                    tfv.setTrimmingEnabled(true);
                    tfv.setVisibility(View.VISIBLE);
                    tfv.invalidate();
                }

                // Touch editing is turned on for every type here and turned off again in onExit.
                tfv.setTouchEventEnabled(true);
            }else {
                inflate = null;
            }

            FrameLayout backButton = (FrameLayout)act.findViewById(R.id.back_btn);
            if(backButton != null){
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackButton(stateContext);
                    }
                });
            }

            FrameLayout writeButton = (FrameLayout)act.findViewById(R.id.write_btn);
            if(writeButton != null) {
                writeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goToPreview(stateContext);
                    }
                });
            }

            Editor editor = Editor.getEditor();
            // The rectangle is copied with new Rect, so later changes to the Editor's rectangle do
            // not alter the saved snapshot.
            mInitialTrimmingType = editor.getTrimmingType();
            mInitialTrimmingOriginalOrientation = editor.getTrimmingOriginalOrientation();
            mInitialTrimmingOrientation = editor.getTrimmingOrientation();
            Rect trimming = editor.getTrimmingRect();
            mInitialTrimmingRect = trimming != null ? new Rect(trimming) : null;

            // Pushes the Editor's stored trimming to the activity so the preview matches it; this
            // is skipped when no rectangle is stored.
            if(trimming != null) {
                act.setTrimming(editor.getTrimmingType(), editor.getTrimmingOriginalOrientation(), editor.getTrimmingOrientation(), editor.getTrimmingRect());
            }

            MovieEquirectangular mv = act.getMovie();
            if(mv != null) {
                // The resume position is reset only when the movie is not yet prepared.
                if(!mv.isPrepared()) {
                    mv.resetResumePosition();
                }
            }

            // Enables gestures and single taps for this screen; onExit does not disable them, so
            // the state that follows sets its own.
            act.setGestureEnabled(true);

            act.setSingleTapEnabled(true);

            // Every callback returns false, so this listener claims no gesture; onExit sets it
            // back to null.
            mGestureListener = new GestureDetector.OnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return false;
                }

                @Override
                public void onShowPress(MotionEvent e) {

                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public void onLongPress(MotionEvent e) {

                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            };

            ImageView playPause = (ImageView)act.findViewById(R.id.play_pause);
            playPause.setImageResource(com.calnotor.R.mipmap.icon_mv_cont_pouse);
            // The progress dialog stays up until the application's background image callback below
            // hides it.
            act.showProgressDialog();

            CalnoTorApplication application = (CalnoTorApplication)act.getApplication();

            application.getBackgroundImage(new MovieExtractor.OnBackgroundCompleteListener() {
                @Override
                public void onCompleted(MovieExtractor extractor) {
                    // If the activity is already finishing, the dialog is left as it is.
                    if(act.isFinishing()){
                        return;
                    }

                    act.hideProgressDialog();

                }
            });

            // The main menu reports to onMainMenuChanged with CROP_SIZE highlighted, and the
            // sub-menu reports size picks to onCropSizeChanged.
            VideoMainMenuView mainMenu = (VideoMainMenuView) inflate.findViewById(R.id.edit_main_menu);
            mainMenu.setOnMainMenuClickListener(this);
            mainMenu.setSelectedMenuItem(MainMenuView.MenuItem.CROP_SIZE);
            final CropSizeMenuView.VideoCropSizeMenuView cropSizeMenu = (CropSizeMenuView.VideoCropSizeMenuView)inflate.findViewById(R.id.edit_sub_menu);
            cropSizeMenu.onCropSizeClickListener = this;
            cropSizeMenu.setSelectedTrimmingType(mInitialTrimmingType);
            // The scroll is posted so it runs after layout, when the sub-menu has its content
            // width; a saved offset of 240 is applied once that pass ends.
            if(mScrollX > 0){
                cropSizeMenu.post(new Runnable() {
                    @Override
                    public void run() {
                        cropSizeMenu.setScrollPos(mScrollX);
                    }
                });
            }
        }else {
            inflate = null;
        }
        return inflate;
    }

    @Override
    public void onExit(StateContext stateContext) {
        VideoEditMainActivity act = (VideoEditMainActivity)stateContext.getActivity();
        if(act != null) {
            CropSizeMenuView.VideoCropSizeMenuView cropSize = (CropSizeMenuView.VideoCropSizeMenuView)act.findViewById(R.id.edit_sub_menu);
            // Saved here so the next onCreateView can restore the sub-menu scroll.
            mScrollX = cropSize.getScrollPos();

            TrimmingFrameView tfv = (TrimmingFrameView)act.findViewById(R.id.sphere_main_trim);
            // In its final state an ORIGINAL frame is hidden with GONE and disabled; any other
            // type stays visible and enabled but can no longer be touched.
            boolean isOriginal = Trimming.TrimmingType.ORIGINAL.equals(tfv.getTrimmingType());
            tfv.setTrimmingEnabled(!isOriginal);
            tfv.setVisibility(isOriginal ?  View.GONE : View.VISIBLE);
            tfv.setTouchEventEnabled(false);
            tfv.invalidate();

            // Mainスレッドのtrimmingを修正
            Trimming.TrimmingType type = tfv.getTrimmingType();
            // The frame view holds the user's latest edits, so its values are copied to both the
            // activity and the Editor to keep the two the same.
            int orientation = tfv.getTrimmingOrientation();
            int originalOrientation = tfv.getTrimmingOriginalOrientation();
            Rect rect = tfv.getTrimmingRect();
            act.setTrimming(type, originalOrientation, orientation, rect);

            // Editorのtrimmingを修正
            Editor.getEditor().setTrimming(type, originalOrientation, orientation, rect);
        }

        // Drops the gesture listener built in onCreateView.
        mGestureListener = null;
    }

    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        return false;
    }

    @Override
    public void onViewClicked(StateContext stateContext, View view) {

    }

    @Override
    public void onHeightChanged(StateContext stateContext, int originDx, int prevDx) {

    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return false;
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem menuItem) {
        return false;
    }

    /**
     * If the Editor reports edits, a confirm dialog opens: OK calls onBackPreviewSettings(true)
     * and Cancel only closes it. With no edits, the angle is reverted and the screen leaves
     * through goToPreview.
     */
    private void onBackButton(StateContext stateContext){
        LOG.i(String.format("onBackClicked()"));
        final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

        final Editor editor = Editor.getEditor();
        if(editor.isEdited()) {
            //ダイアログを表示してYesを押すと確定する
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title));
            builder.setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_message)));
            builder.setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    activity.onBackPreviewSettings(true);
                }
            });
            builder.setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_cancel_button)), null);
            AlertDialog dialog = builder.create();
            dialog.show();
        }else{
            activity.revertAngle();
            goToPreview(stateContext);
        }
    }

    /**
     * Shared by the write button and the back button when nothing is edited; it logs the confirm
     * event and saves the view ratio before leaving with onBackPreviewSettings(false).
     */
    private void goToPreview(StateContext stateContext){
        FAUtil.sendEvent("video_confirm");
        VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();
        activity.saveViewRatio();
        activity.onBackPreviewSettings(false);
    }

    @Override
    public void onMainMenuChanged(MainMenuView.MenuItem item) {
        // The context is held weakly, so a cleared reference makes the click do nothing.
        StateContext ctx = weakStateContext.get();
        if(ctx == null) return;

        VideoEditMainActivity act = (VideoEditMainActivity)ctx.getActivity();
        Editable editable = ctx.getEditable();

        if(item == null) return;

        switch (item) {
            // BgmEditState opens only when both a BGM type and a track are set, otherwise
            // BgmMainState; this change is delayed 100 ms, while the other items switch at once
            // through act.setState.
            case BGM: {
                FAUtil.sendEvent("video_bgm");
                EditState next = BgmMainState.getInstance();
                BgmType bt = editable.getBgmType();
                Bgm bgm = editable.getBgm();
                if(bt != null && bgm != null) {
                    next = BgmEditState.getInstance();
                }
                ctx.setStateDelay(next, 100L);
                break;
            }

            case VIDEO_TRIM: {
                FAUtil.sendEvent("video_trim");
                act.setState(TrimEditState.getInstance());
                break;
            }
            // Already the current screen, so only the event is logged.
            case CROP_SIZE: {
                FAUtil.sendEvent("video_cropsize");
                break;
            }

            case PROJECTION: {
                FAUtil.sendEvent("video_projection");
                act.setState(ProjectionEditState.getInstance());
                break;
            }
            case IMAGE_CORRECT: {
                FAUtil.sendEvent("video_correction");
                act.setState(ImageCorrectionEditState.getInstance());
                break;
            }
            case FILTER: {
                FAUtil.sendEvent("video_filter");
                act.setState(FilterEditState.getInstance());
                break;
            }
            case WIPE: {
                FAUtil.sendEvent("video_wipe");
                act.setState(WipeEditState.getInstance());
                break;
            }
            case VIDEO_TELOP: {
                FAUtil.sendEvent("video_telop");
                act.setState(VideoTelopEditState.getInstance());
                break;
            }
        }
    }

    @Override
    public void changeCorner(StateContext stateContext, int orientation) {
        VideoEditMainActivity act = (VideoEditMainActivity)stateContext.getActivity();
        VideoMainMenuView mainMenu = (VideoMainMenuView) act.findViewById(R.id.edit_main_menu);
        CropSizeMenuView.VideoCropSizeMenuView subMenu = (CropSizeMenuView.VideoCropSizeMenuView) act.findViewById(R.id.edit_sub_menu);

        // Landscape uses rounded-corner backgrounds and portrait uses square ones; any other
        // orientation value leaves both backgrounds as they are.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            subMenu.setBackground(act.getResources().getDrawable(R.drawable.edit_menu_top_corner));
            mainMenu.setBackground(act.getResources().getDrawable(R.drawable.edit_menu_bottom_corner));
        }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
            subMenu.setBackground(act.getResources().getDrawable(R.drawable.edit_menu_top_corner_zero));
            mainMenu.setBackground(act.getResources().getDrawable(R.drawable.edit_menu_bottom_corner_zero));
        }
    }

    @Override
    public float getViewHeight(StateContext stateContext, int orientation) {
        VideoEditMainActivity act = (VideoEditMainActivity)stateContext.getActivity();
        Resources res = act.getResources();
        // The height is the main-menu height plus the projection-menu height, and the orientation
        // argument does not change it.
        return res.getDimension(R.dimen.edit_menu_main_height) +
                res.getDimension(R.dimen.edit_menu_projection_height);
    }

    GestureDetector.OnGestureListener mGestureListener;

    /**
     * A touch inside the frame's rectangle, when the type is not ORIGINAL, toggles the centre
     * handle and returns true. For example, with rect (100,100,500,400), a tap at (250.7, 300.2)
     * is cut to (250,300), falls inside and returns true, while a tap at x=500 is outside because
     * right is exclusive.
     */
    public static boolean loadCenterHandle(MotionEvent e, VideoEditMainActivity act){
        TrimmingFrameView tfv = (TrimmingFrameView)act.findViewById(R.id.sphere_main_trim);

        if(tfv != null
                && tfv.getTrimmingType() != Trimming.TrimmingType.ORIGINAL) {
            Rect rect = tfv.getTrimmingRect();
            if(rect != null && rect.contains((int)e.getX(), (int)e.getY())) {
                tfv.toggleCenterHandleEnabled();
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCropSizeChanged(Trimming.TrimmingType type) {
        // Nothing happens if the frame view or the type is null.
        TrimmingFrameView tfv = (TrimmingFrameView)stateContext.getActivity().findViewById(R.id.sphere_main_trim);
        if(tfv != null && type != null) {
            FAUtil.sendEvent(FAUtil.getVideoTrimmingAction(type));
            tfv.setTrimmingType(type);
            boolean isOriginal = Trimming.TrimmingType.ORIGINAL.equals(tfv.getTrimmingType());
            tfv.setTrimmingEnabled(!isOriginal);
            tfv.setVisibility(isOriginal ? View.GONE : View.VISIBLE);
            // Only a type other than ORIGINAL marks the Editor as edited; choosing ORIGINAL never
            // clears an earlier edited flag.
            if (!isOriginal)
                Editor.getEditor().setEdited(true);
        }

    }
}
