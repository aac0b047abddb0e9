/*
 * Sizes a surface view to the video's aspect ratio within the limits its parent gives. The video
 * size comes either from setVideoSize or from the MediaPlayer callback. Each path stores the size
 * and asks for a new layout, after which onMeasure fits that ratio into the measure specs.
 */
package com.calnotor.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView implements MediaPlayer.OnVideoSizeChangedListener {

    public VideoSurfaceView(Context context) {
        super(context);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Zero until a size arrives; while either is zero, onMeasure uses only the default sizing.
     */
    private int mVideoWidth;
    private int mVideoHeight;

    public void setVideoSize(int _videoWidth, int _videoHeight) {
        mVideoWidth = _videoWidth;
        mVideoHeight = _videoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults: the spec size for EXACTLY and AT_MOST, and the video size for UNSPECIFIED.
        int fiWidth = getDefaultSize(this.mVideoWidth, widthMeasureSpec);
        int fiHeight = getDefaultSize(this.mVideoHeight, heightMeasureSpec);

        // keep the video aspect ratio within the given measure specs
        if (this.mVideoWidth > 0 && mVideoHeight > 0) {
            int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

            if(widthSpecMode == MeasureSpec.EXACTLY && heightSpecMode == MeasureSpec.EXACTLY) {
                // Compares aspect ratios by cross-multiplying, so no division is needed. A
                // 1920x1080 video in an exact 1000x1000 box takes the second branch, giving width
                // 1000 and height 1000 * 1080 / 1920 = 562.
                if(this.mVideoWidth * heightSpecSize < widthSpecSize * this.mVideoHeight) {
                    fiWidth = heightSpecSize * this.mVideoWidth / this.mVideoHeight;
                    fiHeight = heightSpecSize;
                } else if(this.mVideoWidth * heightSpecSize > widthSpecSize * this.mVideoHeight) {
                    fiHeight = widthSpecSize * this.mVideoHeight / this.mVideoWidth;
                    fiWidth = widthSpecSize;
                } else{
                    fiWidth = widthSpecSize;
                    fiHeight = heightSpecSize;
                }
            } else if(widthSpecMode == MeasureSpec.EXACTLY) {
                fiWidth = widthSpecSize;
                // Height follows width; an AT_MOST cap on height may cut it, and the exact ratio
                // is then lost.
                fiHeight = widthSpecSize * this.mVideoHeight / this.mVideoWidth;
                if(heightSpecMode == MeasureSpec.AT_MOST && fiHeight > heightSpecSize) {
                    fiHeight = heightSpecSize;
                }
            } else if (heightSpecMode == MeasureSpec.EXACTLY) {
                fiHeight = heightSpecSize;
                fiWidth = heightSpecSize * this.mVideoWidth / this.mVideoHeight;
                if (widthSpecMode == MeasureSpec.AT_MOST && fiWidth > widthSpecSize) {
                    fiWidth = widthSpecSize;
                }
            } else {
                // Neither side is exact: start from the video's own size, shrink it to fit the
                // height limit, then to the width limit, keeping the ratio each time.
                fiWidth = this.mVideoWidth;
                fiHeight = this.mVideoHeight;
                if(heightSpecMode == MeasureSpec.AT_MOST && fiHeight > heightSpecSize) {
                    fiWidth = heightSpecSize * this.mVideoWidth / this.mVideoHeight;
                    fiHeight = heightSpecSize;
                }

                if(widthSpecMode == MeasureSpec.AT_MOST && fiWidth > widthSpecSize) {
                    fiWidth = widthSpecSize;
                    fiHeight = widthSpecSize * this.mVideoHeight / this.mVideoWidth;
                }
            }
        }

        setMeasuredDimension(fiWidth, fiHeight);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Reads the size from the player rather than from the parameters. A zero size is stored
        // but neither applied to the surface nor laid out.
        mVideoWidth = mp.getVideoWidth();
        mVideoHeight = mp.getVideoHeight();

        if (mVideoWidth != 0 && mVideoHeight != 0) {
            // Fixes the surface buffer to the video resolution, while the size measured in
            // onMeasure decides how large it appears on screen.
            getHolder().setFixedSize(mVideoWidth, mVideoHeight);
            requestLayout();

        }
    }
}
