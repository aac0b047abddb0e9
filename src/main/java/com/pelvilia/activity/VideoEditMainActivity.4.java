package com.pelvilia.activity;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.model.Projection;
import com.calnotor.model.TextStamp;
import com.calnotor.model.Trimming;
import com.calnotor.view.TrimmingFrameView;
import com.pelvilia.edit.BgmType;
import com.pelvilia.edit.EditType;
import com.pelvilia.edit.Editable;
import com.pelvilia.edit.Editor;
import com.pelvilia.edit.StateContext;
import com.pelvilia.model.Bgm;
import com.pelvilia.model.Telop;
import com.pelvilia.model.VideoTrimType;
import com.pelvilia.view.TrimSlider;
import com.bellatra.theta.movie.MovieEquirectangular;
import com.bellatra.theta.movie.PrimeRenderer;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoEditMainActivity extends MovieBaseActivity implements StateContext,
        Editable, MenuBarHideable, SurfaceHolder.Callback {

    private static final Logger LOG = new Logger(VideoEditMainActivity.class.getSimpleName());

    private MovieEquirectangular movie;

    private List<Telop> mTelopList;

    private View positionSeeker;

    private View mPlaySeekFrame;

    private SeekBar mPlaySeekBar;

    public PrimeRenderer renderer;

    private final Handler mHandler = new Handler();

    private boolean mMovieStarted;

    private boolean seeking;

    private boolean completed;

    private void setSoundTypeAtChangeProjectionType(final Projection.ProjectionType targetProjectionType) {
        final long startTime = System.currentTimeMillis();

        // Polls every 10 ms until the renderer reports the target projection. After 1 second it
        // applies the sound setting anyway. If the renderer is gone, it stops without applying
        // anything.
        final Timer timerSetSoundType = new Timer();
        timerSetSoundType.schedule(new TimerTask() {
            @Override
            public void run() {
                if (renderer == null) {
                    timerSetSoundType.cancel();
                    return;
                }
                if (renderer.getProjection().equals(targetProjectionType)) {
                    timerSetSoundType.cancel();
                    applySound();
                }
                //1秒以内に完了しない場合は、サウンドの設定だけを行う
                else if (System.currentTimeMillis() - startTime > 1 * 1000) {
                    timerSetSoundType.cancel();
                    applySound();
                }
            }

            private void applySound() {
                // The timer runs on its own thread, so the sound change is posted to mHandler.
                // That handler is bound to the thread that created the activity.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (movie != null) {
                            setSoundType(movie.getSoundSourceType());
                        }
                    }
                });

            }
        }, 0, 10);
    }

    private void setSoundOriginalOrMono3D() {
        if (this.movie != null && this.renderer != null) {
            // 360 audio plays ORIGINAL only in MIRROR_BALL projection and MONO_3D in every other
            // projection. Non-360 audio is always ORIGINAL.
            if (this.movie.isAudio360()) {
                if (Projection.ProjectionType.MIRROR_BALL.equals(this.renderer.getProjection())) {
                    this.movie.setSoundSourceType(MovieEquirectangular.SoundType.ORIGINAL);
                } else {
                    this.movie.setSoundSourceType(MovieEquirectangular.SoundType.MONO_3D);
                }
            } else {
                this.movie.setSoundSourceType(MovieEquirectangular.SoundType.ORIGINAL);
            }
        }
    }

    public void setSoundType(MovieEquirectangular.SoundType soundType) {
        if (this.movie == null) {
            return;
        }

        List<MovieEquirectangular.SoundType> targetSoundType = Arrays.asList(MovieEquirectangular.SoundType.ORIGINAL, MovieEquirectangular.SoundType.MONO_3D);

        // ORIGINAL and MONO_3D are not applied as requested. The choice between them is re-derived
        // from the audio type and the current projection. Any other type is applied directly.
        if (targetSoundType.contains(soundType)) {
            setSoundOriginalOrMono3D();
        } else {
            this.movie.setSoundSourceType(soundType);
        }
    }

    @Override
    public Projection.ProjectionType getProjection() {
        // Falls back to MIRROR_BALL while no renderer exists, which matches the sound rule in
        // setSoundOriginalOrMono3D.
        if (renderer == null) {
            return Projection.ProjectionType.MIRROR_BALL;
        }
        return renderer.getProjection();
    }

    private Projection.BackgroundType mBackgroundType = Projection.BackgroundType.NONE;

    /**
     * ARGB opaque black.
     */
    private int mBackgroundColor = 0xff000000;

    private Bitmap mBackgroundImage = null;

    @Override
    public Projection.BackgroundType getBackgroundType() {
        return mBackgroundType;
    }

    @Override
    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public Bitmap getBackgroundImage() {
        return mBackgroundImage;
    }

    private boolean mIsTrimmed;

    @Override
    public void setTrimming(Trimming.TrimmingType type, int width, int height, Rect rectangle) {
        mIsTrimmed = (type != Trimming.TrimmingType.ORIGINAL);
        TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
        if (trimView != null) {
            trimView.setTrimming(type, width, height, rectangle);
        }
        GLSurfaceView surfaceView = getGLSurfaceView();
        if (renderer != null && surfaceView != null) {
            if (type == Trimming.TrimmingType.ORIGINAL) {
                renderer.setTrimRect(null);
            } else {
                // The renderer takes the trim rectangle as fractions of the surface size. On a
                // 1080x1920 surface, left 108 becomes 0.1 and bottom 960 becomes 0.5.
                double w = surfaceView.getWidth();
                double h = surfaceView.getHeight();
                renderer.setTrimRect(new RectF(
                        (float) (rectangle.left / w), (float) (rectangle.top / h),
                        (float) (rectangle.right / w), (float) (rectangle.bottom / h)));
            }
        }
        LOG.i("setTrimming()");
    }

    @Override
    public Trimming.TrimmingType getTrimmingType() {
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            if (trimView != null) {
                return trimView.getTrimmingType();
            }
        }
        return Trimming.TrimmingType.ORIGINAL;
    }


    @Override
    public int getTrimmingOrientationOriginal() {
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            if (trimView != null) {
                return trimView.getTrimmingOriginalOrientation();
            }
        }
        // 0 is returned outside crop mode or when the trim view is absent.
        return 0;
    }

    @Override
    public int getTrimmingOrientation() {
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            if (trimView != null) {
                return trimView.getTrimmingOrientation();
            }
        }
        return 0;
    }

    @Override
    public Rect getTrimmingRect() {
        Rect trimmingRect = null;
        if (getEditType() == EditType.CROP) {
            TrimmingFrameView trimView = (TrimmingFrameView) findViewById(R.id.sphere_main_trim);
            // In crop mode this returns null while the trim frame is hidden. Outside crop mode it
            // returns the surface bounds, or null once the media has been exported.
            if (trimView != null && trimView.getVisibility() == View.VISIBLE) {
                trimmingRect = trimView.getTrimmingRect();
            }
        } else {
            GLSurfaceView surfaceView = getGLSurfaceView();
            if (!isMediaExported()) {
                trimmingRect = new Rect(surfaceView.getLeft(), surfaceView.getTop(), surfaceView.getRight(), surfaceView.getBottom());
            } else {
                trimmingRect = null;
            }
        }
        return trimmingRect;
    }

    private BgmType mBgmType = BgmType.NONE;

    private Bgm mBgm = null;

    private long mBgmStartTime = 0;

    /**
     * @param startTime ミリ秒
     */
    @Override
    public void setBgm(BgmType type, Bgm bgm, long startTime) {
        mBgmType = type;
        mBgm = bgm;
        mBgmStartTime = startTime;

        // Clearing the BGM restores the ORIGINAL or MONO_3D sound choice for the current
        // projection. Other BGM types leave the sound type untouched.
        if(mBgmType == BgmType.NONE) {
            setSoundOriginalOrMono3D();
        }
    }

    @Override
    public BgmType getBgmType() {
        return mBgmType;
    }

    @Override
    public Bgm getBgm() {
        return mBgm;
    }

    @Override
    public long getBgmStartTime() {
        return mBgmStartTime;
    }

    @Override
    public void addTelop(Telop telop) {
        addTelop(telop, -1);
    }

    public void addTelop(Telop telop, int position) {
        // Any position outside 0..size-1, including the -1 used by addTelop(Telop), appends at the
        // end.
        if (position < 0 || position >= mTelopList.size()) {
            position = mTelopList.size();
        }
        mTelopList.add(position, telop);
    }

    public int getTelopIndex(Telop telop) {
        return mTelopList.indexOf(telop);
    }

    public List<Telop> getTelopList() {
        return mTelopList;
    }

    @Override
    public void removeTelop(Telop telop) {
        mTelopList.remove(telop);
    }

    public Telop getTelopWithTextStamp(TextStamp textStamp) {
        Telop retTelop = null;

        for (Telop telop : mTelopList) {
            // Matches by identity, not equals(). It returns the first match, or null when none
            // matches.
            if (telop.getTextStamp() == textStamp) {
                retTelop = telop;
                break;
            }
        }

        return retTelop;
    }

    public MovieEquirectangular getMovie() {
        return movie;
    }

    public void setPositionSeeker(View positionSeeker) {
        // A null seeker falls back to mPlaySeekBar. The seek frame is shown only for that bar. The
        // range is re-applied only when there is a movie and start < end.
        if (positionSeeker == null) {
            positionSeeker = mPlaySeekBar;
        }
        if (positionSeeker == mPlaySeekBar) {
            mPlaySeekFrame.setVisibility(View.VISIBLE);
        } else {
            mPlaySeekFrame.setVisibility(View.INVISIBLE);
        }
        this.positionSeeker = positionSeeker;
        if (this.movie != null) {
            int start = getVideoEditStart();
            int end = getVideoEditEnd();
            // An empty or inverted range is not pushed to the new seeker.
            if (start < end) {
                setMinMaxForSeekBar(start, end);
            }
        }
    }

    public View getPositionSeeker() {
        return positionSeeker;
    }

    boolean isCutSeeking = false;
    boolean isCutSeeked = false;

    /***
     * トリミング中は動画の再生を止める
     */
    public void onChangeVideoTrim(int start, int end, VideoTrimType videoTrimType) {
        LOG.d("onChangeVideoTrim: " + videoTrimType.name());
        setEditVideoTimeForTrimSlider(videoTrimType, start, end);
        isCutSeeked = false;
        // Trimming stops playback while the range is edited. A cut change restarts the loop from
        // position 0.
        if (videoTrimType == VideoTrimType.TRIMMING) {
            setMovieStarted(false);
            doStop();
        } else {
            //Cutで時間の指定を変更した際はスタート位置からループに入る
            seekTo(0);

        }
    }

    public void onChangeVideoStartEndFromTrimEdit(int start, int end, VideoTrimType videoTrimType) {
        LOG.d(String.format("onChangeVideoStartEnd: %s: time:%d, %d", videoTrimType.name(), start, end));
        // When both ends differ, the full range is applied. When only one end differs, only that
        // end is updated, along with its own seek adjustments. When neither differs, nothing
        // happens.
        if (getVideoEditStart() != start && getVideoEditEnd() != end) {  // start,end同時変更
            setEditVideoTimeForTrimSlider(videoTrimType, start, end);
        } else if (getVideoEditStart() != start) {  // 開始位置
            setEditVideoStartTimeForTrimSlider(videoTrimType, start);
        } else if (getVideoEditEnd() != end) {  // 終了位置
            setEditVideoEndTimeForTrimSlider(videoTrimType, end);
        }
    }

    public void onSeekFromTrimEdit(int pos, VideoTrimType videoTrimType) {
        // The seeking flag is raised before seekTo. The cast requires the position seeker to be a
        // TrimSlider at this point.
        this.setSeeking(true);
        // 指定位置にシークする
        this.seekTo(pos);
        // シークバー位置を設定
        ((TrimSlider) this.positionSeeker).setSelectedCurValue(pos);
    }

    public void setMinMaxForSeekBar(final int min, final int max) {
        setEditVideoTime(Editor.getEditor().getVideoTrimType(), min, max);
    }

    private void setEditVideoTime(VideoTrimType videoTrimType, int start, int end) {
        if (movie == null) {
            return;
        }
        if (this.positionSeeker instanceof SeekBar) {
            setEditVideoTimeForSeekBar(videoTrimType, start, end);
        } else if (this.positionSeeker instanceof TrimSlider) {
            setEditVideoTimeForTrimSlider(videoTrimType, start, end);
        }
    }

    public boolean isCutVideo() {
        return VideoTrimType.CUT == Editor.getEditor().getVideoTrimType();
    }

    /**
     * 動画の時間設定（シークバー用）
     *
     * @param start         ms
     * @param end           ms
     */
    private void setEditVideoTimeForSeekBar(VideoTrimType videoTrimType, int start, int end) {
        if (movie == null) {
            return;
        }

        if (this.positionSeeker instanceof SeekBar) { // シークバー

            // 範囲が不正な場合、シークバーを無効化する
            if (0 <= start && start < end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {  // トリミング
                    movie.setTrimPosition(start, end);
                    ((SeekBar) this.positionSeeker).setEnabled(true);
                    ((SeekBar) this.positionSeeker).setMax(movie.getPlayDuration());
                } else {  // カット
                    movie.setCutPosition(start, end);
                    ((SeekBar) this.positionSeeker).setEnabled(true);
                    ((SeekBar) this.positionSeeker).setMax(movie.getPlayDuration());
                }
            } else {
                movie.setStartPosition(0);
                ((SeekBar) this.positionSeeker).setEnabled(false);
            }
        }
    }

    private void setEditVideoTimeForTrimSlider(VideoTrimType videoTrimType, int start, int end) {
        if (movie == null) {
            return;
        }

        if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            if (0 <= start && start <= end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {
                    // 現在のシーク位置が開始時間より前の場合の対策
                    int cur = getPositionSeekerPos();
                    // The position is clamped to the new start before setRangeValues receives it
                    // as the current value.
                    if (cur < start) {
                        cur = start;
                        setPositionSeekerPos(cur);
                    }
                    movie.setTrimPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setRangeValues(0, cur, getDuration());
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                } else {
                    movie.setCutPosition(start, end);
                    // 現在のシーク位置がカット中に含まれる場合
                    // カット位置に合わせて調整する
                    int cur = getPositionSeekerPos();
                    // A position strictly inside the new cut range jumps to the cut end.
                    if (cur > start && cur < end) {
                        cur = end;
                        setPositionSeekerPos(cur);
                    }
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setRangeValues(0, cur, getDuration());
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                }
            } else {
                movie.setStartPosition(0);
                ((TrimSlider) this.positionSeeker).setEnabled(false);
            }
        }
    }

    private void setEditVideoStartTimeForTrimSlider(VideoTrimType videoTrimType, int start) {
        if (movie == null) {
            return;
        }
        final int end = getVideoEditEnd();

        if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            if (0 <= start && start <= end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {
                    // 現在のシーク位置が開始時間より前の場合の対策
                    if (getPositionSeekerPos() < start) {
                        setSeeking(true);
                        seekTo(start);
                        setPositionSeekerPos(start);
                    }
                    movie.setTrimPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);
                } else {
                    movie.setCutPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMinValue(start);

                    // 現在のシーク位置がカット中に含まれる場合
                    // カット位置に合わせて調整する
                    int cur = getPositionSeekerPos();
                    // Moving the cut start onto or just past the current position makes playback
                    // land at 1000 ms before the new start, floored at 0. The 100 ms margin also
                    // catches positions slightly before the start. With start 800, the new
                    // position is 0.
                    if (cur > start - 100 && cur < end) {
                        cur = start - 1000;  // 開始位置の少し手前にシークする
                        if (cur < 0) cur = 0;
                        // Both cut-seek flags are cleared so the new seek is treated as a fresh
                        // one.
                        isCutSeeked = false;
                        isCutSeeking = false;
                        setSeeking(true);
                        seekTo(cur);
                        setPositionSeekerPos(cur);
                    }
                }
            } else {
                movie.setStartPosition(0);
                ((TrimSlider) this.positionSeeker).setEnabled(false);
            }
        }
    }

    private void setEditVideoEndTimeForTrimSlider(VideoTrimType videoTrimType, int end) {
        if (movie == null) {
            return;
        }
        final int start = getVideoEditStart();

        if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            if (0 <= start && start <= end) {
                if (VideoTrimType.TRIMMING == videoTrimType) {
                    // 現在のシーク位置が終了時間を超えている場合の対策
                    if (getPositionSeekerPos() > end) {
                        // A position beyond a shortened trim end is moved to 100 ms before the
                        // end, floored at 0. It is not set exactly at the end.
                        int cur = end - 100;
                        if (cur < 0) {
                            cur = 0;
                        }
                        seekTo(cur);
                        setPositionSeekerPos(cur);
                    }
                    movie.setTrimPosition(start, end);
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                } else {
                    movie.setCutPosition(start, end);
                    // 現在のシーク位置がカット中に含まれる場合
                    // カット終了位置に合わせて調整する
                    int cur = getPositionSeekerPos();
                    if (cur > start && cur < end) {
                        setSeeking(true);
                        // Marks that playback has already been moved past the cut.
                        // onChangeVideoTrim clears this flag.
                        isCutSeeked = true;
                        seekTo(end);
                        setPositionSeekerPos(end);
                    }
                    ((TrimSlider) this.positionSeeker).setEnabled(true);
                    ((TrimSlider) this.positionSeeker).setSelectedMaxValue(end);
                }
            } else {
                movie.setStartPosition(0);
                ((TrimSlider) this.positionSeeker).setEnabled(false);
            }
        }
    }

    /**
     * @return msec
     */
    public int getVideoStartTime() {
        if (movie == null) {
            return 0;
        }
        // The cut start is not the start of playback, so cut mode reports 0.
        if (isCutVideo()) {
            return 0;
        }
        return movie.getStartPosition();
    }

    /**
     * @return msec
     */
    public int getVideoCutStartTime() {
        if (movie == null) {
            return 0;
        }
        return movie.getCutStartPosition();
    }

    /**
     * @return msec
     */
    public int getVideoCutEndTime() {
        if (movie == null) {
            return 0;
        }
        return movie.getCutEndPosition();
    }

    /**
     * @return ms
     */
    public int getVideoEditStart() {
        if (movie == null) {
            return 0;
        }
        // In cut mode the edit range is the removed section. Otherwise it is the kept trim range.
        return (isCutVideo())? movie.getCutStartPosition() : movie.getStartPosition();
    }

    /**
     * @return ms
     */
    public int getVideoEditEnd() {
        if (movie == null) {
            return 0;
        }
        return (isCutVideo())? movie.getCutEndPosition() : movie.getEndPosition();
    }

    /**
     * @return ms
     */
    public int getVideoEndTime() {
        if (movie == null) {
            return 0;
        }
        // In cut mode the end is the full movie duration, because the cut removes a middle section
        // rather than the tail.
        if (isCutVideo()) {
            return movie.getDuration();
        }
        return movie.getEndPosition();
    }

    /**
     * @return msec
     */
    public int getVideoPlayDuration() {
        if (movie == null) {
            return 0;
        }
        return movie.getPlayDuration();
    }

    /**
     * @return ms
     */
    public int getVideoPlayCurrentPosition() {
        if (movie == null) {
            return 0;
        }
        // Maps the movie's position onto the edited timeline. In cut mode, positions after the cut
        // start lose the cut length: cut 2000–5000 ms and position 6000 gives 3000. In trim mode,
        // positions before the trim start clamp to 0: start 1500 and position 1000 gives 0.
        int current = movie.getCurrentPosition();
        if (isCutVideo()) {
            if (current > movie.getCutStartPosition()) {
                current -= (movie.getCutEndPosition() - movie.getCutStartPosition());
            }
        } else {
            current -= movie.getStartPosition();
            if (current < 0) {
                current = 0;
            }
        }
        return current;
    }

    public void setPositionSeekerPos(int progress) {
        if (movie == null) {
            return;
        }
        int cutStart = getVideoEditStart();
        int cutEnd = getVideoEditEnd();
        int start = getVideoStartTime();
        if (this.positionSeeker instanceof SeekBar) { // シークバー
            if (isCutVideo()) { // カットの場合
                if (progress > cutStart) {
                    // A SeekBar in cut mode counts playable time only, so the cut length is
                    // removed. Cut 2000–5000 and progress 6000 sets the bar to 3000. Values at or
                    // before cutStart pass through unchanged.
                    progress = progress - cutEnd + cutStart;
                }
            } else { // トリミングの場合
                // A SeekBar in trim mode counts from the trim start, so progress 4000 with start
                // 1500 becomes 2500.
                progress = progress - start;
            }
            ((SeekBar) this.positionSeeker).setProgress(progress);
        } else if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            if (isCutVideo()) { // カットの場合
                // A TrimSlider uses absolute movie time. Only a value strictly inside the cut
                // range is moved, and it snaps to the cut end.
                if (progress <= cutStart || progress >= cutEnd) {  // カットの範囲外
                    ;
                } else {
                    progress = cutEnd;  // カット範囲の中間にある場合は、停止するポイントを終端に合わせる
                }
            } else {  // トリミングの場合
                // The upper check uses the value as requested, not the value after the lower
                // clamp. The slider therefore stays within [cutStart, cutEnd].
                int requested = progress;
                if (progress < cutStart) {
                    progress = cutStart;  // 開始位置より前の場合は開始位置に合わせる
                }
                if (requested > cutEnd) {
                    progress = cutEnd;    // 終了位置を超える場合は終了位置に合わせる
                }
            }
            ((TrimSlider) this.positionSeeker).setSelectedCurValue(progress);
        }
    }

    /**
     * @return ミリ秒
     */
    public int getPositionSeekerPos() {
        if (movie == null) {
            return 0;
        }
        if (this.positionSeeker instanceof SeekBar) { // シークバー
            // SeekBar progress is relative to getVideoStartTime(). That start is 0 in cut mode, so
            // the progress is returned as is.
            return ((SeekBar) this.positionSeeker).getProgress() + getVideoStartTime();
        } else if (this.positionSeeker instanceof TrimSlider) { // TrimSlider
            return (Integer) ((TrimSlider) this.positionSeeker).getSelectedCurValue();
        }
        return 0;
    }

    private ImageView mPlayPauseImageView;

    public void setSeeking(boolean seeking) {
        this.seeking = seeking;
    }

    public void setPositionSeekerVisibility(boolean visibility) {
        if (visibility) {
            mPlaySeekFrame.setVisibility(View.VISIBLE);
        } else {
            mPlaySeekFrame.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isSeeking() {
        return seeking;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void doPlay(boolean seek) {
        LOG.d("doPlay()");
        if (isPrepared()) {
            // Starting playback clears the completed flag. Play, pause and stop are ignored until
            // the movie is prepared.
            this.completed = false;
            onPlayChanged(true, seek);
        }
    }

    public void doPause(boolean seek) {
        LOG.d("doPause()");
        if (isPrepared()) {
            onPlayChanged(false, seek);
        }
    }

    public void changePlayButton(boolean isPlayingMovie) {

        // Only updates the icon once mPlayPauseImageView has been assigned. While it is null, this
        // does nothing.
        if (mPlayPauseImageView != null) {
            mPlayPauseImageView = (ImageView) findViewById(R.id.play_pause);
            if (isPlayingMovie) {
                mPlayPauseImageView.setImageResource(R.mipmap.icon_mv_cont_pouse);
            } else {
                mPlayPauseImageView.setImageResource(R.mipmap.icon_mv_cont_play);
            }
        }
    }

    public void doStop() {
        if (isPrepared()) {
            stop();
        }
    }

    public void setMovieStarted(boolean mMovieStarted) {
        this.mMovieStarted = mMovieStarted;
    }

}
