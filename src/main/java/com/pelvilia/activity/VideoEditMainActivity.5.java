package com.pelvilia.activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.model.Projection;
import com.calnotor.view.SeamlessProgressDialog;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditState;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.PreviewEditState;
import com.pelvilia.edit.ProjectionEditState;
import com.pelvilia.edit.ShareEditState;
import com.pelvilia.edit.StateContext;
import com.pelvilia.edit.TrimEditState;
import com.pelvilia.edit.VideoCropManualEditState;
import com.pelvilia.edit.VideoCropSemiAutoEditState;
import com.pelvilia.edit.VideoTelopFullScreenEditState;
import com.pelvilia.model.SightOfTime;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.model.WipeType;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import java.text.SimpleDateFormat;

/**
 * activity for editing video activity
 */
public class VideoEditMainActivity extends MovieBaseActivity
        implements StateContext, Editable, MenuBarHideable, SurfaceHolder.Callback {
    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());
    public PrimeRenderer renderer;
    boolean isCutSeeking = false;
    boolean isCutSeeked = false;
    private MovieEquirectangular movie;
    private View mPlaySeekFrame;
    private ImageView mPlayPauseImageView;
    private int mMenuAnimationDuration;
    private ViewGroup mMenuContainer;
    private int mMenuWidth;
    private int mDisplayLong;
    private int mDisplayShort;
    private boolean mIsPlayingVideoCrop;
    private boolean mIsRecordingVideoCrop;
    private SightOfTimeSet mSightOfTimeSet;
    private boolean completed;
    private SeamlessProgressDialog mProgressDialog;
    private final SimpleDateFormat mSimpleTimeFormatter = new SimpleDateFormat("mm:ss");
    private boolean mMovieStarted;
    private final Handler mHandler = new Handler();

    /**
     * update for video playing
     */
    public void doUpdate() {
        // Nothing is updated after completion or before the movie has started.
        if (this.completed || !this.mMovieStarted) {
            return;
        }

        int currentPosition = getCurrentPosition();
        int endPos = getVideoEndTime();
        getVideoStartTime();
        boolean isCut = isCutVideo();
        int cutStartPos = getVideoCutStartTime();
        int cutEndPos = getVideoCutEndTime();
        int totalTime = getVideoPlayDuration();

        // cut video preview
        if (isCut && cutStartPos < cutEndPos) {
            // The jump over the cut section happens once per playback. It happens the first time
            // the position passes cutStartPos. isCutSeeked keeps later ticks from seeking again.
            if (!this.isCutSeeked) { // first time only
                if (currentPosition > cutStartPos) {
                    this.isCutSeeking = true;
                    this.isCutSeeked = true;
                    movie.seekTo(cutEndPos);
                    // Returning here skips the seek bar, fade and crop updates for this tick. The
                    // next tick reports the position after the seek.
                    return;
                }
            }
        }

        // skip playing position in cut section
        int timeLinePos;
        // While the position is inside the cut section, or a jump past the cut has been issued and
        // playback has not yet reached cutEndPos, the seek bar shows cutEndPos. Zero is excluded.
        // For example, with a cut of 5000..8000 ms and the position at 6000, the timeline shows
        // 8000.
        if (isCut && ((currentPosition > cutStartPos && currentPosition < cutEndPos)
                || (this.isCutSeeked && currentPosition != 0 && currentPosition < cutEndPos))) {
            timeLinePos = cutEndPos;
        } else {
            timeLinePos = currentPosition;
        }
        setPositionSeekerPos(timeLinePos);
        onProgress(currentPosition);

        // This is the time left in ms until playback ends. Within the last 1000 ms a fade-out of
        // that length starts. For example, on an uncut video with endPos 30000 and the position at
        // 29200, it fades over 800 ms.
        int fadeoutDuration;
        if (movie != null) {
            if (isCut) {
                // On a cut video, the remaining time is measured differently before the cut,
                // inside it, and after it.
                if (currentPosition <= cutStartPos) {
                    fadeoutDuration = totalTime - currentPosition;
                } else if (currentPosition > cutStartPos && currentPosition < cutEndPos) {
                    fadeoutDuration = totalTime - cutStartPos;
                } else {
                    fadeoutDuration = getDuration() - currentPosition;
                }
            } else {
                fadeoutDuration = endPos - currentPosition;
            }

            if (fadeoutDuration <= 1000) {
                this.fadeout(fadeoutDuration);
            }
        } else {
            // Without a movie, this counts as already at the end. An uncut video is then stopped
            // below.
            fadeoutDuration = 0;
        }

        // for auto VC
        if (mIsRecordingVideoCrop && mSightOfTimeSet != null) {
            // record points
            long now = currentPosition * 1000L;

            // check PlayingTime and LastRecordedTime
            if (now < mSightOfTimeSet.getLastRecordedTime()) {
                return;
            }

            mSightOfTimeSet.addTime(now, renderer.getSight(0), renderer.getSight(1));
        } else if (mIsPlayingVideoCrop && mSightOfTimeSet != null) {
            applySightOfTime(currentPosition);
        }

        // stop at the end when the video is not cut
        if (!isCut && fadeoutDuration <= 0) {
            setMovieStarted(false);
            doStop();
        }
    }

    public void applySightOfTime(int msec) {
        if (renderer == null || mSightOfTimeSet == null) {
            return;
        }
        // If no sight is stored for this time, the renderer is left unchanged.
        SightOfTime sightOfTime = mSightOfTimeSet.getSightOfTime(msec * 1000L);
        if (sightOfTime == null) {
            return;
        }
        renderer.updateSight(0, sightOfTime.yaw, sightOfTime.pitch, sightOfTime.angle, sightOfTime.posX, sightOfTime.posY);
        // The second sight is applied only when a wipe is active. Otherwise sight 1 keeps its
        // current values.
        if (getWipeType() != WipeType.NONE) {
            renderer.updateSight(1, sightOfTime.yaw2, sightOfTime.pitch2, sightOfTime.angle2, sightOfTime.posX2, sightOfTime.posY2);
        }
    }

    public void AddCropPoint(int milliSecondInTimeline) {
        // Crop points can be added only in the semi-automatic crop state.
        if (!(getState() instanceof VideoCropSemiAutoEditState)) {
            return;
        }
        if (mSightOfTimeSet != null) {
            int moviePosition = convToMoviePosition(milliSecondInTimeline);
            LOG.d(String.format("AddCropPoint milliSecond:%d moviePos:%d", milliSecondInTimeline, moviePosition));
            // The movie position is converted to microseconds to match the keys in
            // mSightOfTimeSet.
            mSightOfTimeSet.addTime(moviePosition * 1000L, renderer.getSight(0), renderer.getSight(1), true);
        }
    }

    public void deleteCropPoint(int milliSecInTimeline) {
        if (mSightOfTimeSet == null) {
            return;
        }
        int msec = convToMoviePosition(milliSecInTimeline);
        LOG.d(String.format("deleteCropPoint milliSecInTimeline:%d moviePos:%d", milliSecInTimeline, msec));
        mSightOfTimeSet.deleteSightOfTime(msec * 1000L);
    }

    public void hideCropPoint() {
        renderer.visibleViewPointTarget(false, 0f, 0f, 0f, 0f);
    }

    public void showCropPoint(int milliSecInTimeline) {
        if (mSightOfTimeSet == null) {
            return;
        }
        int moviePosition = convToMoviePosition(milliSecInTimeline);
        LOG.d(String.format("showCropPoint milliSecInTimeline:%d moviePos:%d", milliSecInTimeline, moviePosition));
        // Nothing is shown if no sight is stored at this movie time.
        SightOfTime sightOfTime = mSightOfTimeSet.getSightOfTime(moviePosition * 1000L);
        if (sightOfTime == null) {
            return;
        }
        LOG.d("showCropPoint sightOfTime:" + sightOfTime.toString());
        renderer.visibleViewPointTarget(true, sightOfTime.yaw, sightOfTime.pitch, sightOfTime.posX, sightOfTime.posY);
    }

    /**
     * Converts a timeline position in ms to a movie position in ms. With a cut, positions past the
     * cut start move forward by the cut length. For example, with a cut of 5000..8000, timeline
     * 6000 becomes movie 9000. Without a cut, the movie start offset is added and the result is
     * clamped at 0. Without a movie, the result is 0.
     */
    private int convToMoviePosition(int milliSecondInTimeline) {
        if (movie == null) {
            return 0;
        }
        int timeLinePos;
        if (isCutVideo()) {
            if (milliSecondInTimeline > movie.getCutStartPosition()) {
                timeLinePos = milliSecondInTimeline + (movie.getCutEndPosition() - movie.getCutStartPosition());
            } else {
                timeLinePos = milliSecondInTimeline;
            }
        } else {
            timeLinePos = milliSecondInTimeline + movie.getStartPosition();
            if (timeLinePos < 0) {
                timeLinePos = 0;
            }
        }
        return timeLinePos;
    }

    public void showProgressDialog() {
        LOG.d("showProgressDialog()");
        if (isShowProgressDialog()) {
            LOG.d("showProgressDialog() already showing");
            return;
        }

        // An existing dialog is reused. hideProgressDialog drops it, so the next show creates a
        // new one.
        if (null == mProgressDialog) {
            mProgressDialog = new SeamlessProgressDialog(this);
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void hideProgressDialog() {
        LOG.d("hideProgressDialog()");
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    public boolean isShowProgressDialog() {
        return null != mProgressDialog && mProgressDialog.isShowing();
    }

    public Handler getHandler() {
        return mHandler;
    }

    private void showOkDialog(int messageStringRes, DialogInterface.OnClickListener listener) {
        // No dialog is shown while the activity is finishing, because it would have no window to
        // attach to.
        if (isFinishing()) {
            return;
        }
        // By default, OK seeks back to 0 and calls doPlay(false).
        if (listener == null) {
            listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    seekTo(0);
                    doPlay(false);
                }
            };
        }

        new AlertDialog.Builder(this)
                .setMessage(getString(messageStringRes))
                .setCancelable(false)
                .setPositiveButton(getString(LocalizationUtil.getLocalizedResource(R.string.common_dialog_ok_button)), listener)
                .create()
                .show();
    }

    private boolean isMute(BgmType bgmType) {
        MovieEquirectangular movie = getMovie();
        if (movie == null) {
            return false;
        }

        MovieEquirectangular.SoundType soundType = movie.getSoundSourceType();

        // Muted only when there is no BGM and the source sound is also MUTE. Without a movie, this
        // is never muted.
        return ((BgmType.NONE == bgmType) && (soundType == MovieEquirectangular.SoundType.MUTE));
    }

    private void setTimeForTextView(TextView textView, int time) {
        if (textView == null) {
            return;
        }

        // time is treated as milliseconds. Only minutes and seconds are shown, so hours are
        // dropped.
        textView.setText(mSimpleTimeFormatter.format(time));
    }

    public void visibleHeaderView(boolean visible) {
        View headerView = findViewById(R.id.edit_header);
        View snapshotButton = findViewById(R.id.snapshot_button);
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
            snapshotButton.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
            snapshotButton.setVisibility(View.INVISIBLE);
        }
    }

    public void visiblePreviewHeaderView(boolean visible) {
        View previewHeaderView = findViewById(R.id.preview_header_title);
        if (visible) {
            previewHeaderView.setVisibility(View.VISIBLE);
        } else {
            previewHeaderView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleShareHeaderView(boolean visible) {
        View shareTitleView = findViewById(R.id.share_header_title);
        if (visible) {
            shareTitleView.setVisibility(View.VISIBLE);
        } else {
            shareTitleView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleVideoHeaderView(boolean visible) {
        View headerView = findViewById(R.id.video_header);
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleVideoTelopBackGround(boolean visible) {
        ImageView backgorundView = (ImageView) findViewById(R.id.video_background_image);
        if (visible) {
            backgorundView.setVisibility(View.VISIBLE);
        } else {
            backgorundView.setVisibility(View.INVISIBLE);
        }
    }

    public void visibleTextInputHeaderView(boolean visible) {
        View headerView = findViewById(R.id.text_input_header);
        if (visible) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.INVISIBLE);
        }
    }

    private void hideHeaderAndFooter() {
        if (getState() instanceof PreviewEditState) {
            visiblePreviewHeaderView(false);
        } else {
            visibleHeaderView(false);
            mPlaySeekFrame.setVisibility(View.GONE);
        }
        hideMenuBar(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void showHeaderAndFooter() {
        if (getState() instanceof PreviewEditState) {
            visiblePreviewHeaderView(true);
        } else {
            visibleHeaderView(true);
        }

        if (getState() instanceof ProjectionEditState) {
            Projection.ProjectionType projectionType = getProjection();
            if (!Projection.ProjectionType.MIRROR_BALL.equals(projectionType)) {
                Projection.ProjectionType.EQUIRECTANGULAR.equals(projectionType);
            }
        }

        // The play/seek frame stays hidden in the trim state.
        if (!(getState() instanceof TrimEditState)) {
            mPlaySeekFrame.setVisibility(View.VISIBLE);
        }

        showMenuBar(null);
    }

    @Override
    public void showMenuBar(final Animation.AnimationListener listener) {
        // The bar slides up from its own height below the resting place. It becomes visible when
        // the animation starts, so it appears as it slides in.
        if (mMenuContainer.getVisibility() != View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(
                    0, 0, mMenuContainer.getHeight(), 0);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(mMenuAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    mMenuContainer.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }
                }
            });
            mMenuContainer.startAnimation(animation);
        } else if (listener != null) {
            listener.onAnimationStart(null);
            listener.onAnimationEnd(null);
        }
    }

    @Override
    public void hideMenuBar(final Animation.AnimationListener listener) {
        if (mMenuContainer.getVisibility() == View.VISIBLE) {
            TranslateAnimation animation = new TranslateAnimation(
                    0, 0, 0, mMenuContainer.getHeight());
            animation.setInterpolator(new DecelerateInterpolator());
            animation.setDuration(mMenuAnimationDuration);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationStart(animation);
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE is set only at the end, so the bar stays visible while it slides out.
                    mMenuContainer.setVisibility(View.GONE);
                    if (listener != null) {
                        listener.onAnimationEnd(animation);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    if (listener != null) {
                        listener.onAnimationRepeat(animation);
                    }

                }
            });
            mMenuContainer.startAnimation(animation);
        } else if (listener != null) {
            listener.onAnimationStart(null);
            listener.onAnimationEnd(null);
        }
    }

    public int getMenuWidth() {
        return mMenuWidth;
    }

    /**
     * change layout for seek bar and editing areas
     *
     * @param orientation rotate orientation
     */
    public void changeSeekMenuLayout(int orientation) {

        EditState state = getState();
        RelativeLayout playFrame = (RelativeLayout) findViewById(R.id.movie_seek_frame);
        LinearLayout menuFrame = (LinearLayout) findViewById(R.id.edit_effect_menu);
        View bottomView = findViewById(R.id.seek_bottom_view);
        SeekBar seekBar = (SeekBar) findViewById(R.id.movie_seek);
        // These states use the default layout in any orientation. The early return also skips
        // changeCorner.
        if (state instanceof PreviewEditState ||
                state instanceof ShareEditState ||
                state instanceof VideoCropManualEditState ||
                state instanceof VideoCropSemiAutoEditState ||
                state instanceof VideoTelopFullScreenEditState) {
            playFrame.setTranslationY(0);
            seekBar.setScaleX(1);
            seekBar.setScaleY(1);
            menuFrame.setTranslationY(0);
            bottomView.setVisibility(View.VISIBLE);
            mPlayPauseImageView.setTranslationY(0);
            mPlayPauseImageView.setTranslationX(0);
            return;
        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // shift down
            int height = menuFrame.getHeight();
            // A state that supplies its own view height overrides the measured menu height.
            if (state instanceof EditState.ViewOrientation) {
                height = (int) ((EditState.ViewOrientation) state).getViewHeight(this, orientation);
            }
            final float scale = getResources().getDisplayMetrics().density;
            // dp are converted to px with rounding. At density 3.0, 10 dp is 30 px (10 * 3 + 0.5 =
            // 30.5, truncated to 30).
            int shiftDown = (int) (10 * scale + 0.5f);
            playFrame.setTranslationY(height - shiftDown);
            seekBar.setScaleX((float) 0.9);
            seekBar.setScaleY((float) 0.9);
            int shiftUp = (int) (38 * scale + 0.5f);
            menuFrame.setTranslationY(-shiftUp);
            bottomView.setVisibility(View.INVISIBLE);

            int playPauseDown = (int) (23 * scale + 0.5f);
            mPlayPauseImageView.setTranslationY(playPauseDown);
            int playPauseShift = (int) (5 * scale + 0.5f);
            mPlayPauseImageView.setTranslationX(-playPauseShift);
            mPlayPauseImageView.setVisibility(View.VISIBLE);
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // shift up
            playFrame.setTranslationY(0);
            seekBar.setScaleX(1);
            seekBar.setScaleY(1);
            menuFrame.setTranslationY(0);
            bottomView.setVisibility(View.VISIBLE);
            mPlayPauseImageView.setTranslationY(0);
            mPlayPauseImageView.setTranslationX(0);
        }
        // Reached only for landscape and portrait, never for the states above.
        if (state instanceof EditState.ViewOrientation) {
            ((EditState.ViewOrientation) state).changeCorner(this, orientation);
        }
    }

    public void firstChangeSeekMenuLayout() {
        // for first time after launch
        final View view = findViewById(R.id.activity_main);
        if (view != null) {
            ViewTreeObserver.OnGlobalLayoutListener layoutListener
                    = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs after the first layout, so view heights are measured and not 0.
                    runOnUiThread(() -> {
                        Resources resources = getResources();
                        Configuration configuration = resources.getConfiguration();
                        changeSeekMenuLayout(configuration.orientation);
                    });
                    // The listener removes itself, so the layout change runs only once.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            };
            view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    /**
     * Clears the scale and translation and pins the container to all four parent edges at full
     * size.
     */
    public void expandViewSize() {
        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        videoMainContainer.setScaleY(1);
        videoMainContainer.setScaleX(1);
        videoMainContainer.setTranslationY(0);
        ConstraintLayout.LayoutParams vmcl = new ConstraintLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        vmcl.startToStart = ConstraintSet.PARENT_ID;
        vmcl.topToTop = ConstraintSet.PARENT_ID;
        vmcl.endToEnd = ConstraintSet.PARENT_ID;
        vmcl.bottomToBottom = ConstraintSet.PARENT_ID;
        videoMainContainer.setLayoutParams(vmcl);
    }

    public void shrinkViewSize(int menuWidth, int menuHeight) {
        if (isPortrait()) {
            shrinkPortrait(menuWidth, menuHeight);
        } else {
            FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
            // Scales the saved width to 95 % of the short display side. For example, 1080 * 0.95 /
            // 1920 is about 0.534. saveViewRatio must have run first.
            float scaleDown = mDisplayShort * 0.95f / saveWidth;
            videoMainContainer.setScaleY(scaleDown);
            videoMainContainer.setScaleX(scaleDown);
            shrinkRootView(menuHeight, scaleDown);
        }
    }

    private void shrinkPortrait(int menuWidth, int menuHeight) {
        final float scale = getResources().getDisplayMetrics().density;
        int shiftUp = (int) (0 * scale + 0.5f);
        // The height left after both menus sets the scale. For example, with a long side of 2000,
        // menuHeight 300 and menuWidth 200, the scale is 1500 / 2000 = 0.75.
        int scaleWidth = mDisplayLong - menuHeight - menuWidth - shiftUp;
        float scaleDown = (float) ((float) scaleWidth / mDisplayLong);

        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        videoMainContainer.setScaleY(scaleDown);
        videoMainContainer.setScaleX(scaleDown);
        videoMainContainer.getLayoutParams().width = mMenuWidth - 1;
        videoMainContainer.getLayoutParams().height = mDisplayLong - 1;
        videoMainContainer.requestLayout();

        // Scaling happens about the centre, so the shrunk view is moved up by half of the lost
        // height and then down by menuWidth. With the numbers above, this is -250 + 200 = -50.
        float distanceY = mDisplayLong - (mDisplayLong * scaleDown);
        videoMainContainer.setTranslationY(-distanceY / 2 + menuWidth);
    }

    private boolean isShrinkRootView;

    private void shrinkRootView(int menuHeight, float scaleDownRatio) {
        int goodWidth;
        int goodHeight;
        // The saved size is ordered into long and short sides, whatever the orientation was when
        // it was saved.
        if (saveWidth > saveHeight) {
            goodWidth = saveWidth;
            goodHeight = saveHeight;
        } else {
            goodWidth = saveHeight;
            goodHeight = saveWidth;
        }

        if (!isShrinkRootView) {
            isShrinkRootView = true;
            adjustVideoMainContainerForShare(goodWidth, goodHeight, menuHeight, scaleDownRatio);
        } else {
            adjustVideoMainContainerForShare(goodWidth, goodHeight, menuHeight, scaleDownRatio);
        }
    }

    private ViewGroup.LayoutParams mPreviewParams;

    private void adjustVideoMainContainer(int width, int height) {
        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        mPreviewParams = videoMainContainer.getLayoutParams();
        ConstraintLayout.LayoutParams vmcl
                = new ConstraintLayout.LayoutParams(width, height);
        vmcl.startToStart = ConstraintSet.PARENT_ID;
        vmcl.topToTop = ConstraintSet.PARENT_ID;
        vmcl.endToEnd = ConstraintSet.PARENT_ID;
        vmcl.bottomToBottom = ConstraintSet.PARENT_ID;
        videoMainContainer.setLayoutParams(vmcl);
    }

    private void adjustVideoMainContainerForShare(int width, int height, int menuHeight, float scaleDownRatio) {
        FrameLayout videoMainContainer = (FrameLayout) findViewById(R.id.video_main_container);
        // Only the first layout params seen are kept, so resetVideoMainContainer restores the
        // layout from before any share adjustment.
        if (mPreviewParams == null) {
            mPreviewParams = videoMainContainer.getLayoutParams();
        }

        ConstraintLayout.LayoutParams vmcl
                = new ConstraintLayout.LayoutParams(width, height);

        int scaleHeight = (int) (height * scaleDownRatio);
        // This is roughly height / 2. For example, with height 1080 and ratio 0.5, it is 270 + 270
        // = 540.
        int scaleDownMargin = (height - scaleHeight) / 2 + scaleHeight / 2;
        // There is no bottom constraint, so topMargin alone sets the vertical position. With a
        // long side of 2000 and menuHeight 300, the margin is 850 - 540 = 310.
        vmcl.topMargin = (mDisplayLong - menuHeight) / 2 - scaleDownMargin;
        vmcl.startToStart = ConstraintSet.PARENT_ID;
        vmcl.topToTop = ConstraintSet.PARENT_ID;
        vmcl.endToEnd = ConstraintSet.PARENT_ID;

        videoMainContainer.setLayoutParams(vmcl);
    }

    /**
     * call when exit Share Panel from Share Panel
     */
    public void backShareToPreview() {
        // Only undoes the layout when the share shrink was applied.
        if (isShrinkRootView) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared before the layout is restored. The work is posted to the
                    // UI thread because it changes views.
                    isShrinkRootView = false;
                    resetVideoMainContainer();
                    changeConteinerViewSize();
                }
            });
        }
    }

    private void resetVideoMainContainer() {
        FrameLayout videoMainContainer
                = (FrameLayout) findViewById(R.id.video_main_container);
        if (videoMainContainer != null && mPreviewParams != null) {
            videoMainContainer.setLayoutParams(mPreviewParams);
            // The saved params are cleared, so the next share adjustment captures fresh ones.
            mPreviewParams = null;
        }
    }

    /**
     * save video size
     */
    public void saveViewRatio() {
        View videoMainContainer = findViewById(R.id.video_main_container);
        // Records the current container size for the later shrink calculations. The values are 0
        // if called before layout.
        saveWidth = videoMainContainer.getWidth();
        saveHeight = videoMainContainer.getHeight();
    }

    private int saveWidth;
    private int saveHeight;

}
