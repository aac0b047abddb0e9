/*
 * Builds a telop editing timeline: a video timeline strip, a horizontally scrolling area with a
 * one-second scale and rows of telop bars, a vertically scrolling bar area with a mirrored scroll
 * bar, and a mute toggle. Time and horizontal scroll are linked at one scale width in pixels per
 * 1000 ms. Scrolling the area sets the strip's time and reports onScrollChange, while non-zero
 * strip scroll states scroll the area back. mTelopBarList and mTelopList are parallel lists, so a
 * bar and its Telop are found through the same index. setVideoUri sets mDuration from the strip,
 * rebuilds the scale and resizes the bar area.
 */
package com.pelvilia.view;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.pelvilia.model.Telop;

import java.util.ArrayList;
import java.util.List;

public class VideoTelopTimelineView extends FrameLayout {

    private static final Logger LOG = new Logger(VideoTelopTimelineView.class.getSimpleName());

    /**
     * Callbacks to the host: add requests at the current time, bar taps, scroll time changes,
     * finished bar drags and mute toggles.
     */
    public interface VideoTelopTimelineViewListener {
        void onAddTelopTime(int createStartTime);

        void onClickTelopBar(VideoTelopBarView videoTelopBarView, Telop telop);

        void onScrollChange(int time, boolean isUserScroll);

        void onChangeTelopBarTime(VideoTelopBarView videoTelopBarView, Telop telop, int startTime, int duration);

        void onClickMuteButton(VideoTelopTimelineView telopView, boolean isSoundMute);
    }

    // 目盛り1つあたりのミリ秒
    private static final int CELL_MILLISECOND = 1000;

    /**
     * Video length in ms, read from the strip in setVideoUri; while it is 0 the scale is empty and
     * the bar area is only half the strip width wide.
     */
    private int mDuration = 0;
    /**
     * Last width seen in onLayout, so refreshLayout runs only when the width changes.
     */
    private int mWidth = 0;

    private View mMuteButton;

    /**
     * True only while setTime scrolls the area, so the scroll listener reports isUserScroll false
     * for that move.
     */
    private boolean mIsChangeTime = false;

    /**
     * Parallel to mTelopList: entry i of each describes the same telop, so every insert and
     * removal must touch both at the same index.
     */
    private List<VideoTelopBarView> mTelopBarList = new ArrayList<>();
    private List<Telop> mTelopList = new ArrayList<>();
    private VideoTelopTimelineViewListener mVideoTelopClickListener;

    private LinearLayout mTelopBarArea;
    private ScrollView mTelopBarVerticalScrollArea;
    private View mTelopBarVerticalScrollContent;
    private ScrollView mTelopBarVerticalScrollBar;

    public void setOnVideoTelopClickListener(VideoTelopTimelineViewListener listener) {
        this.mVideoTelopClickListener = listener;
    }

    public VideoTelopTimelineView(Context context) {
        super(context);

        initView();
    }

    public VideoTelopTimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public VideoTelopTimelineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.video_telop_timeline, this);

        final VideoTimelineView timeLineView = findViewById(R.id.video_timeline_view);
        timeLineView.setVideoTimelineBackgroundColor(Color.GRAY);

        // テロップ追加ボタン
        View telopAddButton = findViewById(R.id.telop_add_button);
        if (telopAddButton != null) {
            telopAddButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new telop is requested at the strip's current time; this view adds no bar
                    // itself.
                    int createStartTime = timeLineView.getTime();
                    if (mVideoTelopClickListener != null) {
                        mVideoTelopClickListener.onAddTelopTime(createStartTime);
                    }
                }
            });
        }

        // VideoTimelineViewのリスナー
        timeLineView.mListener = new VideoTimelineView.Listener() {
            @Override
            public void onBeginDragging(VideoTimelineView videoTimelineView) {
            }

            @Override
            public void onScrollStateChanged(VideoTimelineView videoTimelineView, int time, int state) {
                // Only a non-zero state moves the horizontal area to the reported time.
                if (state != 0) {
                    scrollScrollView(time);
                }

            }

            @Override
            public void onEndDragging(VideoTimelineView videoTimelineView) {
            }

            @Override
            public void onMarkerClicked(VideoTimelineView timelineView, VideoTimelineView.Marker marker) {
            }
        };

        HorizontalScrollView scrollView = findViewById(R.id.scroll_area);
        scrollView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Maps scrollX back to time. With a scale width of 100 px and mDuration 10000, the
                // scroll length is 1000 px, so scrollX 250 gives fraction 0.25 and 2500 ms,
                // clamped to 0..mDuration. With mDuration 0 the division is non-finite, and the
                // int cast and clamp turn it into 0.
                int marginWith = (int)(getResources().getDimension(R.dimen.video_telop_timeline_scale_width));
                double scrollFraction = (double)(scrollX) / (int)(marginWith * (mDuration / (double)CELL_MILLISECOND) );
                double time = mDuration * scrollFraction;
                time = Math.min(mDuration, Math.max(0, (int)time));
                if (mVideoTelopClickListener != null) {
                    mVideoTelopClickListener.onScrollChange((int)time, !mIsChangeTime);
                }
                // An unchanged time is not pushed back into the strip; scrollScrollView likewise
                // skips an unchanged offset, which stops the two-way link from repeating updates.
                if ((int)time == timeLineView.getTime()) {
                    return;
                }
                timeLineView.setTime((int)time);
            }
        });

        // ミュートボタンの設定
        mMuteButton = findViewById(R.id.mute_icon);
        mMuteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // ミュートの設定、解除
                setSoundMute(!(isSoundMute()));
                if (mVideoTelopClickListener != null) {
                    mVideoTelopClickListener.onClickMuteButton(VideoTelopTimelineView.this, isSoundMute());
                }
            }
        });

        mTelopBarVerticalScrollArea = findViewById(R.id.telop_bar_vertical_scroll_area);
        mTelopBarVerticalScrollArea.setOnScrollChangeListener(new ScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Keeps the mirrored scroll bar at the same scrollY as the bar area.
                updateVerticalScrollBar();
            }
        });

        mTelopBarArea = findViewById(R.id.telop_bar_area);
        mTelopBarVerticalScrollContent = findViewById(R.id.telop_bar_vertical_scroll_bar_content);
        mTelopBarVerticalScrollBar = findViewById(R.id.telop_bar_vertical_scroll_bar);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Compared before mWidth is updated, so only the first layout at a new width recomputes
        // margins.
        if (mWidth != getWidth()) {
            refreshLayout();
            mWidth = getWidth();
        }
    }

    /**
     * Centres the timeline on the strip's midline. With strip width 1080, scale width 100 and
     * duration 10000: seekBarSize is 1000, the scale gets left margin 540 - 50 = 490 so each cell
     * is centred on its second, and the bar area gets left margin 540 and width 1000 + 540 = 1540.
     */
    void refreshLayout() {
        int marginWidth = (int)(getResources().getDimension(R.dimen.video_telop_timeline_scale_width));
        int width = findViewById(R.id.video_timeline_view).getWidth();
        int seekBarSize = (int)(mDuration * marginWidth / (double) CELL_MILLISECOND);

        // 目盛り表示エリアの更新
        LinearLayout timeScaleArea = findViewById(R.id.time_scale_area);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams)timeScaleArea.getLayoutParams();
        p.setMargins(width / 2 - marginWidth / 2, 0, 0, 0);
        timeScaleArea.setLayoutParams(p);

        // テロップ追加表示エリアの更新
        // 開始位置マージン
        // 幅
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)mTelopBarArea.getLayoutParams();
        param.setMargins(width / 2, param.topMargin, 0, param.bottomMargin);
        param.width = seekBarSize + (width / 2);
        mTelopBarArea.setLayoutParams(param);

        updateVerticalScrollBar();
    }

    /**
     *  スクロール  time ms指定
     */
    private void scrollScrollView(int time) {

        int marginWith = (int)(getResources().getDimension(R.dimen.video_telop_timeline_scale_width));
        HorizontalScrollView scrollArea = findViewById(R.id.scroll_area);
        int scrollX = (int)(marginWith * ((double)time / (double)CELL_MILLISECOND));
        if (scrollX == scrollArea.getScrollX()) {
            return;
        }
        scrollArea.setScrollX(scrollX);
    }

    /**
     * setScrollX runs the scroll listener before returning, so the flag is true during that
     * callback and the move is reported as not coming from the user.
     */
    public void setTime(int time) {
        mIsChangeTime = true;
        scrollScrollView(time);
        mIsChangeTime = false;
    }

    public void setVideoUri(Uri uri, boolean loop, int startTime, int duration) {
        VideoTimelineView timeLineView = findViewById(R.id.video_timeline_view);
        timeLineView.setVideoUri(uri, loop, startTime, duration);

        // The duration is taken from the strip after it loads the uri, not from the duration
        // argument.
        mDuration = timeLineView.getDuration();

        initTimeScale();
        refreshLayout();
    }

    public VideoTelopBarView addTelop(Telop t) {
        // Index -1 appends the bar both to the bar area and to the two lists.
        return addTelop(t, -1);
    }

    public VideoTelopBarView addTelop(Telop t, int index) {
        VideoTelopBarView videoTelopBarView = addTelopBar(t.getStart(), t.getDuration(), index);
        // The raw index has already gone to the bar area; for the lists, an index below 0 or past
        // the end becomes an append.
        if (index < 0 || index >= mTelopBarList.size()) {
            index = mTelopBarList.size();
        }
        videoTelopBarView.setTelopTitle(t.getText());

        mTelopBarList.add(index, videoTelopBarView);
        mTelopList.add(index, t);

        return videoTelopBarView;
    }

    /**
     * Finds the telop's index by equals, then removes the bar from the layout and the entries from
     * both lists. An unknown telop is ignored.
     */
    public void deleteTelop(Telop telop) {
        int index = mTelopList.indexOf(telop);
        if (index < 0) {
            return;
        }
        mTelopBarArea.removeView(mTelopBarList.get(index));
        mTelopList.remove(index);
        mTelopBarList.remove(index);
    }

    private VideoTelopBarView addTelopBar(int startTime, int duration, int index) {
        final VideoTelopBarView videoTelopBarView = new VideoTelopBarView(getContext());
        // -1 appends; any other index is passed to addView unchanged.
        if (index == -1) {
            mTelopBarArea.addView(videoTelopBarView);
        }
        else {
            mTelopBarArea.addView(videoTelopBarView, index);
        }
        videoTelopBarView.setTime(startTime, duration);
        videoTelopBarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVideoTelopClickListener != null) {
                    // The position is looked up at click time because inserts and deletes shift
                    // indexes after the bar is created.
                    int position = mTelopBarList.indexOf(videoTelopBarView);
                    if (position < 0) {
                        return;
                    }

                    if (mVideoTelopClickListener != null) {
                        mVideoTelopClickListener.onClickTelopBar(videoTelopBarView, mTelopList.get(position));
                    }
                }
            }
        });

        videoTelopBarView.setVideoTelopBarViewListener(new VideoTelopBarView.VideoTelopBarViewListener() {
            @Override
            public boolean onChangeDragging(VideoTelopBarView view, int startTime, int duration, boolean isStartChange) {
                int position = mTelopBarList.indexOf(view);
                if (position < 0) {
                    return false;
                }
                VideoTimelineView timeLineView = findViewById(R.id.video_timeline_view);
                int lastTime = timeLineView.getDuration();
                if (lastTime < (startTime + duration)) {
                    if (isStartChange) {
                        view.setTime(lastTime - duration, duration);
                    } else {
                        view.setTime(startTime, lastTime - startTime);
                    }
                    return false;
                }
                return true;
            }

            @Override
            public void onChangeDragStart(VideoTelopBarView view, int startTime, int duration) {
            }

            @Override
            public void onChangeDragEnd(VideoTelopBarView updateTelopBarView, int startTime, int duration) {
                // The Telop passed on is null if the bar has been removed from the list.
                if (mVideoTelopClickListener != null) {
                    Telop telop = getTelop(updateTelopBarView);
                    mVideoTelopClickListener.onChangeTelopBarTime(updateTelopBarView, telop, startTime, duration);
                }
            }
        });
        return videoTelopBarView;
    }

    public VideoTelopBarView getTelopBar(Telop telop) {
        int index = mTelopList.indexOf(telop);
        if (index < 0) {
            return null;
        }
        return mTelopBarList.get(index);
    }

    private Telop getTelop(VideoTelopBarView telopBarView) {
        int index = mTelopBarList.indexOf(telopBarView);
        if (index < 0) {
            return null;
        }
        return mTelopList.get(index);
    }

    public void updateTelopBar(Telop telop) {
        VideoTelopBarView telopBarView = getTelopBar(telop);
        if (telopBarView == null) {
            return;
        }
        telopBarView.setTime(telop.getStart(), telop.getDuration());
        telopBarView.setTelopTitle(telop.getText());
    }

    /**
     * セクションバーを開始する座標を取得する
     *
     * @return 開始位置
     */
    private int getVideoTimelineStartPosition() {
        // Half the strip width, the same offset refreshLayout uses for the bar area's left margin.
        return findViewById(R.id.video_timeline_view).getWidth() / 2;
    }

    /**
     * 目盛りのテキストを作成する
     *
     * @param unit ミリ秒単位
     * @return 文字列
     */
    private String createTimeScaleString(int unit) {
        // Milliseconds are truncated to whole seconds, e.g. 75500 gives 75 s and "01:15". Minutes
        // are not capped, so 3600000 gives "60:00".
        unit = unit / 1000;
        int minute = unit / 60;//00:00のｍ並び分
        int second = unit - (minute * 60);//00:00の秒並び
        return String.format("%02d:%02d", minute, second);
    }

    /**
     * 目盛りを作成する
     */
    private void initTimeScale() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        LinearLayout timeScaleArea = findViewById(R.id.time_scale_area);
        // Clears the old scale, then adds one cell per started second: mDuration 2500 gives cells
        // at 0, 1000 and 2000 ("00:00", "00:01", "00:02").
        int childCount = timeScaleArea.getChildCount();
        timeScaleArea.removeViews(0, childCount);

        // 追加
        for(int  i=0; i<mDuration; i+=CELL_MILLISECOND) {
            // Inflated without a parent, so the root's layout_ attributes are dropped and addView
            // supplies LinearLayout's default params.
            View scaleView = inflater.inflate(R.layout.video_telop_timeline_time_scale, null);

            // 時間を設定する
            String time = createTimeScaleString(i);
            TextView timeText = scaleView.findViewById(R.id.text_time);
            timeText.setText(time);

            timeScaleArea.addView(scaleView);
        }
    }

    /**
     * 現在時間を取得する（ミリ秒）
     */
    public int getCurrentTime() {
        VideoTimelineView timeLineView = findViewById(R.id.video_timeline_view);
        return timeLineView.getTime();
    }

    /**
     * Deselects every bar, then selects only the bar for telop, if one exists.
     */
    public void setHandleVisible(Telop telop) {
        // 現在のHandleをすべて非表示にする
        setHideHandleAll();

        // 指定されたTelopBarViewを取得
        VideoTelopBarView telopBarView = getTelopBar(telop);
        if (telopBarView != null) {
            telopBarView.setSelected(true);
        }
    }

    public void setHideHandleAll() {
        // 現在のHandleをすべて非表示にする
        for (VideoTelopBarView v : mTelopBarList) {
            v.setSelected(false);
        }
    }

    public void setSoundMute(boolean isMute) {
        mMuteButton.setSelected(isMute);
    }

    /**
     * No separate field holds the mute state; it is read back from the button's selected flag.
     */
    public boolean isSoundMute() {
        return mMuteButton.isSelected();
    }

    /**
     * Scrolls the bar area vertically just enough to show the whole bar. With visible height 400,
     * scrollY 200 (showing 200..600) and a bar at 700..800, the new scrollY is 200 + 200 = 400. A
     * bar starting above 200 is scrolled to its top. Nothing scrolls when all bars fit.
     */
    public void scrollToTelopBar(VideoTelopBarView videoTelopBarView) {
        int h1 = mTelopBarArea.getHeight();
        int h2 = mTelopBarVerticalScrollArea.getHeight();
        if (h1 <= h2) {
            return;
        }
        int top = videoTelopBarView.getTop();
        int bottom = top + videoTelopBarView.getHeight();

        float y = mTelopBarVerticalScrollArea.getScrollY();
        float h = y + h2;

        if (y > top) {
            mTelopBarVerticalScrollArea.setScrollY(top);
        }
        else if (h < bottom) {
            mTelopBarVerticalScrollArea.setScrollY((int)(y + (bottom - h)));
        }
        // The mirrored bar is synced again on a later pass, after the new scroll position has been
        // applied.
        post(new Runnable() {
            @Override
            public void run() {
                updateVerticalScrollBar();
            }
        });
    }

    /**
     * Gives the mirror's content the bar area's height so both scroll ranges match, then copies
     * the bar area's scrollY.
     */
    private void updateVerticalScrollBar() {
        int height = mTelopBarArea.getHeight();
        ViewGroup.LayoutParams p = mTelopBarVerticalScrollContent.getLayoutParams();
        p.height = height;
        mTelopBarVerticalScrollContent.setLayoutParams(p);
        mTelopBarVerticalScrollBar.setScrollY(mTelopBarVerticalScrollArea.getScrollY());
    }
}
