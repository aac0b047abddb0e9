/*
 * Runs the manual crop screen, where one crop button marks the start and end of a clip. startPoint
 * and endPoint use -1 to mean "not set", and onCropButton moves through three stages. The first
 * press records the start and plays while recording, the second records the end and loops the
 * crop, and the third goes to the share state. onCreateView loads both points from the activity,
 * and the completion listener sets the end itself if the video ends during recording. Leaving
 * sends the points back with setPoints. initializeViewSettings then returns the points to -1 and
 * restores autoplay and looping on the movie.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.CheckClickable;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.utils.MediaPlayerWrapper;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

public class VideoCropManualEditState implements EditState {
    private static final Logger LOG = new Logger(VideoCropManualEditState.class.getSimpleName());
    /**
     * One shared instance, so the points and mActivity carry over between visits; mIsEdited is
     * cleared each time onCreateView runs.
     */
    private static final VideoCropManualEditState sSingleton = new VideoCropManualEditState();
    WeakReference<View> mWeakRootView;

    /**
     * Millisecond positions from getCurrentPosition, with -1 meaning the point has not been
     * marked.
     */
    private int startPoint = -1;
    private int endPoint = -1;

    /**
     * Set by any press of the crop button; together with arriving from ShareEditState, it decides
     * whether back asks for confirmation.
     */
    private boolean mIsEdited = false;

    private VideoEditMainActivity mActivity;

    /**
     * シングルトン
     *
     * @return VideoCropManualEditState
     */
    public static VideoCropManualEditState getInstance() {
        return sSingleton;
    }

    /**
     * コンストラクタ
     */
    private VideoCropManualEditState() {
        LOG.i("VideoCropEditState()");
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    @Override
    public View onCreateView(final StateContext stateContext, ViewGroup rootView) {
        LOG.i("onCreateView()");
        mIsEdited = false;
        mActivity = (VideoEditMainActivity)stateContext.getActivity();
        View inflate = null;
        // view処理
        if(mActivity != null) {
            mWeakRootView = new WeakReference<>(rootView);
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Restores any stored range. For example, returning from share with [2000, 8000]
            // leaves both points set, so the next crop press goes straight to sharing.
            int[] points = mActivity.getPoints();
            startPoint = points[0];
            endPoint = points[1];

            if(inflater != null) {
                if(rootView != null) {
                    rootView.removeAllViews();
                    rootView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                inflate = inflater.inflate(R.layout.edit_effect_menu_video_crop_manual, rootView);
                if (inflate != null) {
                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onViewClicked(stateContext, v);
                        }
                    };

                    LinearLayout menuLayout = (LinearLayout) mActivity.findViewById(R.id.menu_layout);
                    if(menuLayout != null) {
                        menuLayout.setLayoutParams(new LinearLayout.LayoutParams(mActivity.getMenuWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    }
                }
            }

            View backButton = mActivity.findViewById(R.id.preview_back_button);
            if(backButton != null){
                backButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackButton(stateContext);
                    }
                });
            }

            ImageButton menuButton = (ImageButton)mActivity.findViewById(R.id.preview_menu_button);
            if(menuButton != null) {
                // INVISIBLE hides the menu button but keeps its layout space.
                menuButton.setVisibility(View.INVISIBLE);
            }

            View cropButton = mActivity.findViewById(R.id.edit_top_crop_button);
            if(cropButton != null) {
                cropButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onCropButton(stateContext);
                    }
                });
            }

            TextView title = (TextView)mActivity.findViewById(R.id.header_title);
            title.setText(mActivity.getResources().getText(R.string.video_manual_crop_title));

            mActivity.setGestureEnabled(true);
            // Single taps are off here, unlike the crop-size screen.
            mActivity.setSingleTapEnabled(false);

            final MovieEquirectangular me = mActivity.getMovie();
            // A prepared movie is paused and moved to the video start time; otherwise autoplay and
            // looping are turned off and the resume position is reset, so playback starts only
            // when the crop button is pressed.
            if (me.isPrepared()) {
                cueingMovie();
            }else{
                me.setAutoPlay(false);
                me.setLooping(false);
                me.resetResumePosition();
            }

            // An end point already present means a completed range. It goes straight to looped
            // playback, and changeButtonState keeps the stored end.
            if(endPoint >= 0) {
                changeButtonState(me);
            }

            me.setOnCompletionListener(new MediaPlayerWrapper.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayerWrapper mediaPlayerWrapper) {
                    // Uses <= 0, so an end stored as 0 also counts as unset here, while
                    // changeButtonState only treats values below 0 as missing.
                    if(endPoint <= 0) // 終了ボタンが表示中は共有ボタンに変わらないようにする
                        changeButtonState(me);
                }
            });
        }

        return inflate;
    }

    /**
     * Runs on the UI thread because it may be triggered from the completion callback. It records
     * the current position as the end if none is set, then replays the crop from the video start
     * time in a loop.
     */
    private void changeButtonState(final MovieEquirectangular me) {
        LOG.i("changeButtonState");
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Once the range is fixed, gestures are off so the view cannot be moved during
                // looped playback.
                mActivity.setGestureEnabled(false);
                ImageView cropButtonImage = (ImageView) mActivity.findViewById(R.id.crop_button_image);
                cropButtonImage.setImageResource(R.mipmap.btn_list_share);

                if (endPoint < 0) {
                    endPoint = me.getCurrentPosition();
                }
                me.pause();
                me.seekTo(mActivity.getVideoStartTime());
                me.setLooping(true);

                // Recording stops before the recorded crop starts to play, and only then is the
                // movie restarted.
                mActivity.stopVideoCrop();
                mActivity.playVideoCrop();
                me.start();
            }
        });
    }

    @Override
    public void onExit(StateContext stateContext) {
        LOG.i("onExit()");
    }

    private void cueingMovie() {
        LOG.i(String.format("cueingMovie()"));
        MovieEquirectangular me = mActivity.getMovie();
        // Pauses the movie at the video start time and turns off autoplay and looping, so nothing
        // plays until the first crop press.
        me.pause();
        me.seekTo(mActivity.getVideoStartTime());
        me.setAutoPlay(false);
        me.setLooping(false);
    }

    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        // The system back key takes the same path as the on-screen button and is always reported
        // as handled.
        onBackButton(stateContext);
        return true;
    }

    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        LOG.i(String.format("onViewClicked(view:%s)", view.getResources().getResourceEntryName(view.getId())));
        // Only the click throttle is checked; no view action follows.
        if (!CheckClickable.isClickable()) {
            return;
        }
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int originDx, int prevDx) {
        LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)",originDx,prevDx));
    }

    @Override
    public boolean onCreateOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(StateContext stateContext, Menu menu) {
        return true;
    }

    @Override
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem menuItem) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", menuItem));
        // A click rejected by the throttle is reported as handled, and any other click returns
        // false.
        if (!CheckClickable.isClickable()) {
            return true;
        }else{
            return false;
        }
    }

    /**
     * The stage comes from the points. With both at -1, a press at 3000 ms sets startPoint to 3000
     * and starts recording, a press at 9000 ms sets endPoint to 9000 and loops the crop, and the
     * next press shares. If the button image is missing, nothing changes, not even mIsEdited.
     */
    private void onCropButton(StateContext stateContext){
        ImageView cropButtonImage = (ImageView) mActivity.findViewById(R.id.crop_button_image);
        if(cropButtonImage != null) {
            mIsEdited = true;
            MovieEquirectangular movie = mActivity.getMovie();
            if (startPoint < 0) {
                mActivity.setGestureEnabled(true);
                cropButtonImage.setImageResource(R.mipmap.btn_cap_rec);
                startPoint = movie.getCurrentPosition();
                mActivity.startVideoCrop();
                movie.start();
            } else if (endPoint < 0) {
                mActivity.setGestureEnabled(false);
                cropButtonImage.setImageResource(R.mipmap.btn_list_share);
                endPoint = movie.getCurrentPosition();
                movie.pause();
                movie.setLooping(true);
                movie.seekTo(mActivity.getVideoStartTime());
                mActivity.stopVideoCrop();
                mActivity.playVideoCrop();
                movie.start();
            } else {
                goToShareScreen();
            }
        }
    }

    private void goToShareScreen(){
        // The range goes to the activity before initializeViewSettings resets the points to -1, so
        // the share state gets both values; the screen is then locked to portrait.
        mActivity.setPoints(startPoint, endPoint);
        initializeViewSettings();
        mActivity.saveViewRatio();
        mActivity.visibleShareHeaderView(true);
        mActivity.visiblePreviewHeaderView(false);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mActivity.setState(ShareEditState.getInstance());
    }

    private void onBackButton(StateContext stateContext){
        LOG.i(String.format("onBackClicked()"));
        final VideoEditMainActivity activity = (VideoEditMainActivity)stateContext.getActivity();

        // Asks for confirmation if a point was marked during this visit or the screen was opened
        // from the share state.
        if(mIsEdited || activity.getBeforeState() instanceof ShareEditState) {
            //ダイアログを表示してYesを押すと確定する
            showConfirmFinishDialog(activity, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gotoPreview();
                }
            });
        }else{
            gotoPreview();
        }
    }

    private void gotoPreview(){
        // The reset runs before setPoints, so the activity receives -1, -1 and its stored range is
        // cleared on the way to preview.
        initializeViewSettings();
        mActivity.setPoints(startPoint, endPoint);
        mActivity.setState(PreviewEditState.getInstance());
        mActivity.revertAngle();
    }

    private void showConfirmFinishDialog(VideoEditMainActivity activity, DialogInterface.OnClickListener onClickListener){
        // With no activity, or a destroyed one, no dialog appears and the positive action never
        // runs.
        if(activity == null || activity.isDestroyed()){
            return;
        }

        //ダイアログを表示してYesを押すと確定する
        new AlertDialog.Builder(activity)
        .setTitle(LocalizationUtil.getLocalizedResource(R.string.common_dialog_finish_title))
        .setMessage(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_comfirm_exit_edit_message)))
        .setNegativeButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_negative_button)), null)
        .setPositiveButton(activity.getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_positive_button)), onClickListener)
        .create()
        .show();
    }

    private void initializeViewSettings(){
        // Returns the screen to normal playback: gestures off, both points unset, movie paused
        // with autoplay and looping turned back on after this screen disabled them.
        mActivity.setGestureEnabled(false);

        startPoint = -1;
        endPoint = -1;

        MovieEquirectangular movie = mActivity.getMovie();
        movie.pause();
        movie.setAutoPlay(true);
        movie.setLooping(true);
    }
}
