/*
 * Wraps one source clip with what the join screen and the player need: its URI, size, duration,
 * frames, thumbnails, tilt correction and per-theme preview icons. The full constructor does the
 * heavy work up front. It reads the quaternion table for 2:1 clips and makes a silent-audio copy
 * for clips without an audio track. It then builds the PlayItem from the resolved URI and renders
 * one icon per theme. The timing fields and isStartLastFrame are package-private so VideoJoinInfo
 * can set them; the timings stay 0 until VideoJoinInfo recomputes them.
 */
package com.pelvilia.model.videojoin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Size;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.model.Projection;
import com.calnotor.utils.FileUtil;
import com.pelvilia.model.SightOfTimeSet;
import com.pelvilia.utils.AddSilentAudioMp4;
import com.pelvilia.utils.Audio360Util;
import com.pelvilia.utils.BoardSnapShot;
import com.pelvilia.utils.Mp4Audio360Info;
import com.pelvilia.utils.Mp4Util;
import com.pelvilia.utils.videolist.PlayItem;
import com.bellatra.theta.util.Matrix3;
import com.bellatra.theta.util.QuaternionDataTable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class VideoJoinItem {
    private static final Logger LOG = new Logger(VideoJoinItem.class.getSimpleName());

    public static final int THUMBNAIL_WIDTH = 256;
    public static final int TRANSITION_MARGIN = 300;
    /**
     * Half-width in ms of each transition window, and the lead-in
     * VideoJoinInfo.getTransitionStartTime uses for clips that do not start from the last frame.
     */
    public static final int TRANSITION_RANGE = 500;

    private TransitionType transitionType = TransitionType.NONE;
    private Uri videoUri;
    private Uri addAudioUri;
    private Size size;
    private int duration;
    private Bitmap[] thumbnailList;
    private Bitmap firstFrame, lastFrame;
    private QuaternionDataTable quaternionDataTable;
    private Matrix3 firstTiltMatrix, lastTiltMatrix;
    private SightOfTimeSet sightOfTimeSet;

    private final Map<VideoJoinThemeType, Bitmap> themeIcons = new HashMap<>();

    /**
     * Set through VideoJoinInfo.setStartLastFrame, which recomputes the timeline afterwards;
     * writing it any other way leaves the timings stale.
     */
    boolean isStartLastFrame = false;

    public VideoJoinItem(Context context, Uri videoUri, int duration, Size size, Bitmap firstFrame, Bitmap lastFrame) {
        this.videoUri = videoUri;
        this.duration = duration;

        this.firstFrame = firstFrame;
        this.lastFrame = lastFrame;

        this.size = size;

        this.addAudioUri = null;

        // Holds one slot per started second, ceil(duration / 1000): 2500 ms gives 3 slots. Only
        // slot 0 is filled here, from the first frame scaled to THUMBNAIL_WIDTH with the clip's
        // aspect ratio, so 3840x1920 gives 256x128.
        this.thumbnailList = new Bitmap[duration % 1000 == 0 ? duration / 1000 : duration / 1000 + 1];
        if (this.firstFrame != null) {
            this.thumbnailList[0] = Bitmap.createScaledBitmap(this.firstFrame, THUMBNAIL_WIDTH, (int) (((double) size.getHeight() / size.getWidth()) * THUMBNAIL_WIDTH), true);
        }

        sightOfTimeSet = new SightOfTimeSet(Projection.ProjectionType.MIRROR_BALL, false);

        // Tilt data is read only for clips whose width is exactly twice the height.
        if (!is2D()) {
            this.quaternionDataTable = readQuaternionDataTable(context, videoUri);

            if (quaternionDataTable != null) {
                // 先頭フレームと最終フレーム(30fps換算)の傾き補正
                firstTiltMatrix = quaternionDataTable.calcAudio360QuaternionCorrection(1);
                // The last frame index assumes 30 fps: 2500 ms gives frame 75.
                lastTiltMatrix = quaternionDataTable.calcAudio360QuaternionCorrection((int) (((double) duration / 1000) * 30));
            }
        }

        // A clip without audio is copied to a new cache file with a silent track added. When that
        // works, getVideoUri returns the copy, so the PlayItem below and every later caller use
        // it. If the conversion fails, the original URI is kept.
        if (!Mp4Util.hasAudioTrack(context, videoUri)) {
            File file = FileUtil.getCacheTempFile(context,"" + UUID.randomUUID().toString());
            if (AddSilentAudioMp4.convert(context, videoUri, file)) {
                this.addAudioUri = Uri.fromFile(file);
            }
        }

        this.playItem = new PlayItem(getVideoUri(), this.duration, this.size, quaternionDataTable);

        makeThemeIcons(context, firstFrame);
    }

    /**
     * Minimal variant: a 1x1 placeholder thumbnail and no frames, tilt data, SightOfTimeSet,
     * PlayItem or theme icons, so those getters return null or an empty map.
     */
    public VideoJoinItem(Context context, Uri videoUri, int duration, Size size) {
        this.videoUri = videoUri;
        this.duration = duration;

        this.size = size;

        this.addAudioUri = null;

        this.thumbnailList = new Bitmap[1];
        this.thumbnailList[0] = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns null when the file has no quaternion data or mIsAdjZenith is set, which leaves both
     * tilt matrices null.
     */
    private QuaternionDataTable readQuaternionDataTable(Context context, Uri uri) {
        Mp4Audio360Info info = new Mp4Audio360Info();
        Audio360Util.get360AudioInfo(context, uri, info);

        if (info.mQuaternion == null || info.mIsAdjZenith) {
            return null;
        }
        LOG.d("has QuaternionDataTable");
        return new QuaternionDataTable(info.mQuaternion);
    }

    /**
     * Falls back to a bundled image when there is no first frame. The shorter side is scaled to
     * the icon size: with a 64 px size, 1920x960 becomes 128x64. Each theme's icon is that image
     * rendered with the theme's shader parameters.
     */
    private void makeThemeIcons(Context context, Bitmap firstFrame) {
        Resources res = context.getResources();

        Bitmap orgBitmap;
        if (firstFrame != null) {
            orgBitmap = firstFrame;
        } else {
            orgBitmap = BitmapFactory.decodeResource(res, R.mipmap.tutorial03);
        }

        int orgWidth = orgBitmap.getWidth();
        int orgHeight = orgBitmap.getHeight();

        float newSize = res.getDimension(R.dimen.video_join_theme_icon_size);
        int size = (int)newSize;

        float scale = (float)size / Math.min(orgWidth, orgHeight);
        int newWidth = (int)(orgWidth * scale);
        int newHeight = (int)(orgHeight * scale);
        orgBitmap = Bitmap.createScaledBitmap(orgBitmap, newWidth, newHeight, true);

        for (VideoJoinThemeType themeType: VideoJoinThemeType.values()) {
            Bitmap bitmap = BoardSnapShot.snapshot(orgBitmap, themeType.getShaderParams());
            themeIcons.put(themeType, bitmap);
        }
    }

    public static enum TransitionType {
        NONE,
        FADE_IN,
        FADE_OUT,
        SLIDE_IN,
        SLIDE_OUT
    }

    public TransitionType getTransitionType() {
        return transitionType;
    }

    public Map<VideoJoinThemeType, Bitmap> getThemeIcons() {
        return themeIcons;
    }

    public void setTransitionType(TransitionType transitionType) {
        this.transitionType = transitionType;
    }

    /**
     * The silent-audio copy takes precedence over the source URI.
     */
    public Uri getVideoUri() {
        if (addAudioUri != null) {
            return addAudioUri;
        }
        return videoUri;
    }

    public int getDuration() {
        return duration;
    }

    public Bitmap getFirstFrame() {
        return firstFrame;
    }

    public Bitmap getLastFrame() {
        return lastFrame;
    }

    public Bitmap[] getThumbnailList() {
        return thumbnailList;
    }

    public Bitmap getFirstThumbnail() {
        return thumbnailList[0];
    }

    public Size getSize() {
        return size;
    }

    /**
     * True for any size that is not exactly 2:1, so 1920x960 counts as not 2D and 1920x1080 as 2D.
     */
    public boolean is2D() {
        return (size.getWidth() != size.getHeight() * 2);
    }

    public boolean isStartLastFrame() {
        return isStartLastFrame;
    }

    public SightOfTimeSet getSightOfTimeSet() {
        return sightOfTimeSet;
    }

    private PlayItem playItem;

    public PlayItem getPlayItem() {
        return playItem;
    }

    public QuaternionDataTable getQuaternionDataTable() {
        return quaternionDataTable;
    }

    /**
     * Written by VideoJoinInfo.calcTime, which explains how the blank halves enter these three
     * values.
     */
    int playDuration;
    int playStartTime;
    int videoStartTime;

    public int getPlayDuration() {
        return playDuration;
    }

    public int getPlayStartTime() {
        return playStartTime;
    }

    public int getVideoStartTime() {
        return videoStartTime;
    }

    public Matrix3 getFirstTiltMatrix() {
        return firstTiltMatrix;
    }

    public Matrix3 getLastTiltMatrix() {
        return lastTiltMatrix;
    }

}
