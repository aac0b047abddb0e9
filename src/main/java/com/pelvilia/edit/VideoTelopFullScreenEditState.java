/*
 * A singleton edit state that shows a full-screen telop preview. On entry it replaces the root
 * container's children with a menu layout and wires the header back button, the play/pause button
 * and the timeline scrubber to the activity's movie. It then pauses and rewinds the movie and
 * starts a polling loop that moves the timeline to the current play position while playing.
 * Leaving through either back path sets a flag that ends the loop, restores the root view's
 * clickability, unlocks orientation, pauses the movie and switches to the telop edit state.
 * Because one instance serves every entry, its fields carry over between entries, and onCreateView
 * must run before revertViewSettings.
 */
package com.pelvilia.edit;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.utils.CheckClickable;
import com.pelvilia.activity.VideoEditMainActivity;
import com.pelvilia.view.VideoTimelineView;
import com.bellatra.theta.movie.MovieEquirectangular;

import java.lang.ref.WeakReference;

public class VideoTelopFullScreenEditState implements EditState {

    private static final Logger LOG = new Logger(VideoTelopFullScreenEditState.class.getSimpleName());
    /**
     * Created eagerly; the private constructor makes getInstance the only way to reach it.
     */
    private static VideoTelopFullScreenEditState sSingleton = new VideoTelopFullScreenEditState();

    public static VideoTelopFullScreenEditState getInstance() {
        return sSingleton;
    }

    private VideoTelopFullScreenEditState() {
        LOG.i("VideoTelopFullScreenEditState()");
    }

    @Override
    public void init() {
        LOG.i("init()");
    }

    /**
     * Set in onCreateView and read in revertViewSettings; the weak reference lets the single
     * long-lived instance avoid holding the root view alive.
     */
    WeakReference<View> mWeakRootView;
    /**
     * Stays null until onCreateView sees both an inflater and a non-null root view; while null,
     * revertViewSettings leaves clickability as it is.
     */
    private Boolean isClickableOfInitial = null;

    @Override
    public View onCreateView(
            final StateContext stateContext, ViewGroup rootView) {
        LOG.i("onCreateView()");

        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        if (activity == null) {
            return null;
        }

        // Stored even when rootView is null; get() then returns null and the revert step skips the
        // clickable restore.
        mWeakRootView = new WeakReference<>(rootView);

        View view = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            if (rootView != null) {
                rootView.removeAllViews();
                // The original clickable value is recorded before it is forced off, so leaving the
                // state can put it back.
                isClickableOfInitial = rootView.isClickable();
                rootView.setClickable(false);
            }
            // With a non-null parent, inflate attaches the layout and returns the parent itself,
            // so the lookup below searches the whole root view.
            view = inflater.inflate(R.layout.edit_effect_menu_video_telop_fullscreen, rootView);

            if (view != null) {
                View menuLayout = view.findViewById(R.id.menu_layout);
                if (menuLayout != null) {
                    menuLayout.setLayoutParams(new LinearLayout.LayoutParams(
                            activity.getMenuWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        }

        activity.visiblePreviewHeaderView(true);

        TextView titleView = (TextView)activity.findViewById(R.id.header_title);
        if (titleView != null) {
            titleView.setText("");
        }

        View backButton = activity.findViewById(R.id.preview_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackButton(stateContext);
                }
            });
        }

        View menuButton = activity.findViewById(R.id.preview_menu_button);
        if (menuButton != null) {
            menuButton.setVisibility(View.INVISIBLE);
        }

        View playView = activity.findViewById(R.id.play_pause_button);
        if (playView != null) {
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onPlayPauseClick(activity);
                }
            });
        }

        VideoTimelineView timelineView = (VideoTimelineView) activity.findViewById(R.id.video_timeline_view);
        if (timelineView != null) {
            timelineView.setVideoUri(activity.getOrgMovieUri(), activity.isCutVideo(),
                    activity.getVideoEditStart(), activity.getVideoEditEnd());
            // Assigning the field replaces whatever listener was set before.
            timelineView.mListener = new VideoTimelineView.Listener() {
                @Override
                public void onScrollStateChanged(VideoTimelineView timelineView, int position, int state) {
                    // 0: scroll idle
                    if (state != 0){
                        activity.seekTo(position);
                    }
                }

                @Override
                public void onBeginDragging(VideoTimelineView timelineView) {
                    // Dragging pauses playback; the polling loop only moves the timeline while
                    // playing, so it stops fighting the finger.
                    pauseVideo(activity);
                }

                @Override
                public void onEndDragging(VideoTimelineView timelineView) {

                }

                @Override
                public void onMarkerClicked(VideoTimelineView timelineView, VideoTimelineView.Marker marker) {
                }
            };
        }

        activity.setSingleTapEnabled(false);

        activity.setPositionSeekerVisibility(false);

        // initMovie rewinds before the loop starts, so the first refresh shows position 0.
        initMovie(activity);
        // The previous exit left this flag true; resetting it before startRefreshTimeline keeps
        // the new loop from ending on its first tick.
        goAnotherState = false;

        startRefreshTimeline(stateContext);

        return view;
    }

    @Override
    public void onExit(StateContext stateContext) {
        LOG.i("onExit()");

        VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        // Hides the header shown in onCreateView, drops the back listener so a later tap no longer
        // calls into this state, and restores the menu button hidden on entry.
        activity.visiblePreviewHeaderView(false);

        View backButton = activity.findViewById(R.id.preview_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(null);
        }
        View menuButton = activity.findViewById(R.id.preview_menu_button);
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
        }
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
    public boolean onMenuItemClicked(StateContext stateContext, MenuItem item) {
        LOG.i(String.format("onMenuItemClicked(item:%s)", item));

        // The result is the negation of CheckClickable.isClickable(); no item action runs here
        // either way.
        return CheckClickable.isClickable() == false;
    }

    @Override
    public void onViewClicked(StateContext stateContext, View view) {
        LOG.i(String.format("onViewClicked(view:%s)", view.getResources().getResourceEntryName(view.getId())));
    }

    @Override
    public void onHeightChanged(StateContext stateContext, int originDx, int prevDx) {
        LOG.i(String.format("onHeightChanged(originDx:%d, prevDx:%d)", originDx, prevDx));
    }

    private void initMovie(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }
        // Pausing, seeking to 0 and turning auto-play off leave the movie stopped at the start, so
        // refreshTimeline then reads that position and the icon shows play.
        MovieEquirectangular movie = activity.getMovie();

        movie.pause();

        activity.seekTo(0);

        movie.setAutoPlay(false);

        refreshTimeline(activity);
        updatePlayPauseButtonIcon(activity);
    }

    @Override
    public boolean onBackClicked(StateContext stateContext, MenuItem item) {
        onBackButton(stateContext);
        return true;
    }

    private void onBackButton(StateContext stateContext) {
        gotoTelopEditScreen((VideoEditMainActivity)stateContext.getActivity());
    }

    private void gotoTelopEditScreen(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }

        //画面遷移後にタイムラインの定期更新を止めるためのフラグ
        goAnotherState = true;

        revertViewSettings(activity);

        // The angle is reverted before the state switch, so the next state starts from the
        // restored view angle.
        activity.revertAngle();
        activity.setState(VideoTelopEditState.getInstance());
    }

    private void updatePlayPauseButtonIcon(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }

        final ImageView playView = (ImageView) activity.findViewById(R.id.play_pause_button);
        if (playView == null) {
            return;
        }
        // The icon follows isPlaying at the moment of the call: the pause image while playing,
        // otherwise the play image.
        if (isPlayVideo(activity)) {
            playView.setImageResource(R.mipmap.icon_mv_cont_pouse);
        } else {
            playView.setImageResource(R.mipmap.icon_mv_cont_play);
        }
    }

    private void onPlayPauseClick(VideoEditMainActivity activity) {
        if (isPlayVideo(activity)) {
            pauseVideo(activity);
        } else {
            playVideo(activity);
        }
        // Refreshing right after the toggle updates the timeline without waiting for the next
        // polling tick.
        refreshTimeline(activity);
    }

    private void pauseVideo(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }
        // Orientation is freed on pause so the screen can rotate again; playVideo locks it.
        unlockOrientation(activity);

        activity.doPause(true);

        updatePlayPauseButtonIcon(activity);
    }

    private void playVideo(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }

        lockOrientation(activity);
        activity.doPlay(true);

        updatePlayPauseButtonIcon(activity);

        VideoTimelineView timelineView = (VideoTimelineView) activity.findViewById(R.id.video_timeline_view);
    }

    private void revertViewSettings(VideoEditMainActivity activity) {
        // Reads the reference stored in onCreateView; if the view has been collected, only the
        // movie and orientation steps run.
        View rootView = mWeakRootView.get();

        if (rootView != null) {
            if (isClickableOfInitial != null) {
                rootView.setClickable(isClickableOfInitial);
            }
        }

        if (activity == null) {
            return;
        }

        unlockOrientation(activity);
        MovieEquirectangular movie = activity.getMovie();
        movie.pause();
    }

    private void lockOrientation(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }

        Configuration config = activity.getResources().getConfiguration();
        // Portrait locks to sensor portrait and landscape to sensor landscape, letting the device
        // flip within the current orientation; any other value leaves the request unchanged.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }

    private void unlockOrientation(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }
        // UNSPECIFIED hands the orientation choice back to the system.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Delay in milliseconds between polling ticks, about 100 ticks per second.
     */
    private final static int REFRESH_INTERVAL = 10;
    private boolean goAnotherState = false;

    /**
     * Each tick posts the next one to the play_pause view's queue, forming a chain that ends only
     * once goAnotherState is true; if that view is missing, no loop starts at all.
     */
    void startRefreshTimeline(final StateContext stateContext) {
        final VideoEditMainActivity activity = (VideoEditMainActivity) stateContext.getActivity();
        if (activity == null) {
            return;
        }
        //アニメーションはplay_pauseのビューにアタッチするので取得する
        final ImageView playView = (ImageView) activity.findViewById(R.id.play_pause);
        if (playView == null) {
            return;
        }
        playView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (goAnotherState == false) {
                    // Ticks while paused do nothing but repost, so the timeline rests where a seek
                    // or scrub left it.
                    if (isPlayVideo(activity)) {
                        refreshTimeline(activity);
                    }
                    startRefreshTimeline(stateContext);
                }
            }
        }, REFRESH_INTERVAL);
    }

    private void refreshTimeline(VideoEditMainActivity activity) {
        if (activity == null) {
            return;
        }

        // Uses the activity's current play position; for example, 2500 from
        // getVideoPlayCurrentPosition is passed on as the time to set on the timeline.
        refreshTimeline(activity, activity.getVideoPlayCurrentPosition());
    }

    private void refreshTimeline(VideoEditMainActivity activity, int currentTime) {
        if (activity == null) {
            return;
        }
        final VideoTimelineView timelineView =
                (VideoTimelineView) activity.findViewById(R.id.video_timeline_view);
        if (timelineView == null) {
            return;
        }
        LOG.d(String.format("refreshTimeline currentTime:%d", currentTime));
        // Missing activity or timeline views make this a no-op, so refreshes during teardown are
        // harmless.
        timelineView.setTime(currentTime);
    }

    private boolean isPlayVideo(VideoEditMainActivity activity) {
        // Play state is read from the activity on every call, so icon and loop decisions never use
        // a cached value.
        return activity.isPlaying();
    }
}
