/*
 * A horizontally scrolling strip of video-style thumbnails drawn under a TrimSlider, which
 * supplies its padding, bar sizes, expanded state and normalized position. setThumbnails and
 * drawThumbnailViews rebuild a fixed row of image views sized to the collapsed bar, showing every
 * third one. onDraw watches the view width and the slider's expanded flag and calls the rebuild or
 * expandThumbnailViews when either changes. On expand, the strip scrolls to the selected point and
 * the hidden views are revealed outward from it with animations. On collapse, they are animated
 * out and set GONE when each animation ends.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calnotor.R;

public class TrimSliderHorizontalScrollView extends HorizontalScrollView {
    /**
     * 24 views with every third shown leaves 8 visible when collapsed, which is why widths are
     * derived by dividing the bar width by 8.
     */
    private static final int THUMBNAIL_MAX = 24;

    private TrimSlider mTrimSlider;

    private Bitmap[] mThumbnails;

    private LinearLayout mContainerLayout;
    private ImageView mThumbViews[];

    private Animation mAnimVisibleToLeft;
    private Animation mAnimVisibleToRight;

    /**
     * Width and expanded state last acted on, so onDraw only rebuilds or animates on a change.
     */
    private int mPrevWidth;
    private boolean mPrevExpanded;

    /**
     * Multiple-of-3 index the last expansion radiated from; collapsing reuses it to walk the same
     * views.
     */
    private int mCenterExpanded;

    public TrimSliderHorizontalScrollView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TrimSliderHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TrimSliderHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The container is the scroll view's single child, and the two reveal animations are loaded
     * once and shared by every view.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Create and add container of thumbnails
        mContainerLayout = new LinearLayout(context);
        mContainerLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        addView(mContainerLayout);

        mThumbViews = new ImageView[THUMBNAIL_MAX];

        mAnimVisibleToLeft = AnimationUtils.loadAnimation(context, R.anim.trim_slider_expanded_visible_to_left);
        mAnimVisibleToRight = AnimationUtils.loadAnimation(context, R.anim.trim_slider_expanded_visible_to_right);
    }

    /**
     * Does nothing until both the slider and the thumbnails are set.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mTrimSlider != null && mThumbnails != null) {
            // Change thumbnail view width
            final int width = getWidth();
            if (mPrevWidth != width) {
                drawThumbnailViews();
                mPrevWidth = width;
            }

            // Play animation on expanded
            final boolean expanded = mTrimSlider.isExpanded();
            if (mPrevExpanded != expanded) {
                expandThumbnailViews(expanded);
                mPrevExpanded = expanded;
            }
        }
    }

    public void setTrimSlider(TrimSlider trimSlider) {
        mTrimSlider = trimSlider;
    }

    /**
     * Rebuilds immediately and redraws so onDraw can apply the current expanded state.
     */
    public void setThumbnails(Bitmap[] thumbnails) {
        mThumbnails = thumbnails;

        drawThumbnailViews();
        invalidate();
    }

    /**
     * Discards and recreates all 24 views, then marks the strip as collapsed because every new
     * view starts in the collapsed layout, so a later onDraw re-expands it if the slider is
     * expanded.
     */
    public void drawThumbnailViews() {
        if (mTrimSlider == null || mThumbnails == null) {
            return;
        }

        // Adjust padding
        setPadding(mTrimSlider.getPaddingLeftNotExpanded(),
                mTrimSlider.getPaddingTop(),
                mTrimSlider.getPaddingRightNotExpanded(),
                0);

        final int trimSliderWidth = mTrimSlider.getBarWidthNotExpanded();
        final int trimSliderHeight = mTrimSlider.getBarHeight();
        if (trimSliderWidth <= 0 || trimSliderHeight <= 0) {
            return;
        }

        // Calculate thumbnail width so that the 8 thumbnails shown when not expanded fill the bar
        int thumbnailWidth = (trimSliderWidth + 8 - 1) / 8;
        // Width is rounded up, e.g. bar 100 gives (100+7)/8 = 13 and 8×13 = 104 covers the bar;
        // the next value is the first source bitmap's width scaled to the bar height.
        int thumbnailHeight = (int)(mThumbnails[0].getWidth() * ((double)trimSliderHeight / (double)mThumbnails[0].getHeight()));

        Rect rectSrc = null;

        // When the scaled source is wider than a cell, a centred slice with the cell's aspect is
        // cut: source 160×90, bar height 45, cell 13 gives scaled 80, slice width 160×13/80 = 26,
        // offset 67, rect 67..93. Otherwise the whole bitmap is stretched.
        if (thumbnailHeight > thumbnailWidth) {
            // Crop the source horizontally around its center
            int width = mThumbnails[0].getWidth() * thumbnailWidth / thumbnailHeight;
            int offset = (mThumbnails[0].getWidth() - width) / 2;
            rectSrc = new Rect(offset, 0, offset + width, mThumbnails[0].getHeight());
        }

        // Clear thumbnail views
        mContainerLayout.removeAllViews();

        // Create images
        for (int i = 0; i < THUMBNAIL_MAX; ++i) {
            // Generate view with unique image
            mThumbViews[i] = new ImageView(getContext());
            mThumbViews[i].setLayoutParams(new ViewGroup.LayoutParams(thumbnailWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Spreads the source array over 24 slots: 12 sources repeat each one twice, 48 sources
            // take every second.
            Bitmap bitmap = mThumbnails[i * mThumbnails.length / THUMBNAIL_MAX];
            Bitmap b = Bitmap.createBitmap(thumbnailWidth, trimSliderHeight, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(b);
            RectF rectDst = new RectF(0, 0, thumbnailWidth, trimSliderHeight);
            c.drawBitmap(bitmap, rectSrc, rectDst, null);
            mThumbViews[i].setImageBitmap(b);

            // Hide views which are not selected
            if (i % 3 != 0) {
                // Leaves indices 0, 3, …, 21 visible in the collapsed layout.
                mThumbViews[i].setVisibility(View.GONE);
            }

            mContainerLayout.addView(mThumbViews[i]);
        }

        // Expanded
        mPrevExpanded = false;
    }

    /**
     * The caller must have built the views first, since both branches index mThumbViews.
     */
    public void expandThumbnailViews(boolean expanded) {
        if (expanded) {
            // Adjust padding
            setPadding(0, mTrimSlider.getPaddingTop(), 0, 0);

            // Scroll view to focus on selected point
            double thumbWidth = (mTrimSlider.getBarWidthNotExpanded() + 8.0 - 1.0) / 8.0;
            // Number of thumbnail widths of the expanded bar lying left of the selected point;
            // with expanded width 200, collapsed width 100 (thumb 13.375) and value 0.5 this is
            // about 7.48.
            double trimSliderHalfThumbWidth = mTrimSlider.getBarWidthExpanded() / thumbWidth * mTrimSlider.getNormalizedValue();
            double center = THUMBNAIL_MAX * mTrimSlider.getNormalizedValue();
            // Scrolls so the selected thumbnail sits at the same fraction of the bar: center 12
            // gives (12−7.48)×13.375 ≈ 60 px.
            scrollTo((int)((center - trimSliderHalfThumbWidth) * thumbWidth), 0);

            // Rounds to the nearest multiple of 3: 14.4 → 15, 13.9 → 12. A value of 1.0 gives 24,
            // one past the last view, which the bounds checks below skip.
            mCenterExpanded = ((int)center + 1) / 3 * 3;
            // Walks outward from the centre until both sides leave the range, so reveals spread
            // left and right in step.
            for (int i = 0; ; ++i) {
                if (mCenterExpanded - i < 0 && mCenterExpanded + i >= THUMBNAIL_MAX) {
                    break;
                }
                if (mCenterExpanded - i >= 0 && mCenterExpanded - i < mThumbViews.length) {
                    mThumbViews[mCenterExpanded - i].startAnimation(mAnimVisibleToLeft);
                    if ((mCenterExpanded - i) % 3 != 0) {
                        mThumbViews[mCenterExpanded - i].setVisibility(View.VISIBLE);
                    }
                }
                if (mCenterExpanded + i < THUMBNAIL_MAX) {
                    mThumbViews[mCenterExpanded + i].startAnimation(mAnimVisibleToRight);
                    if ((mCenterExpanded + i) % 3 != 0) {
                        mThumbViews[mCenterExpanded + i].setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // Adjust padding
            setPadding(mTrimSlider.getPaddingLeftNotExpanded(),
                    mTrimSlider.getPaddingTop(),
                    mTrimSlider.getPaddingRightNotExpanded(),
                    0);

            // Only views hidden in the collapsed layout are animated; each gets its own freshly
            // loaded animation so it can carry a listener bound to its index.
            for (int i = 0; ; ++i) {
                if (mCenterExpanded - i < 0 && mCenterExpanded + i >= THUMBNAIL_MAX) {
                    break;
                }
                Context context = getContext();
                if (mCenterExpanded - i >= 0 && (mCenterExpanded - i) % 3 != 0) {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.trim_slider_expanded_gone_to_right);
                    mThumbViews[mCenterExpanded - i].startAnimation(anim);
                    anim.setAnimationListener(new GoneAnimationListener(mCenterExpanded - i));
                }
                if (mCenterExpanded + i < THUMBNAIL_MAX && (mCenterExpanded + i) % 3 != 0) {
                    Animation anim = AnimationUtils.loadAnimation(context, R.anim.trim_slider_expanded_gone_to_left);
                    mThumbViews[mCenterExpanded + i].startAnimation(anim);
                    anim.setAnimationListener(new GoneAnimationListener(mCenterExpanded + i));
                }
            }
        }
    }

    /**
     * Hides one view when its collapse animation ends, so it stays visible while it animates out.
     */
    private class GoneAnimationListener implements Animation.AnimationListener {
        int mIndex;

        public GoneAnimationListener(int index) {
            mIndex = index;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mThumbViews[mIndex].setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }
}
