/*
 * Drives a movie player's on-screen controls: play and pause buttons, a millisecond seek bar with
 * position and duration text, a repeat toggle and a sight reset button. It reads player state
 * through OnControllerStatusListener and sends user actions through OnControllerChangeListener.
 * Both come from the host activity in onAttach, so they must be in place before onCreateView and
 * onStart use them. The repeat choice is kept in a shared preference file, defaults to true, and
 * is applied again each time the layout is inflated. The completed and seeking flags, set from
 * outside, hold the seek bar still after playback ends and let only one drag seek through at a
 * time.
 */
package com.jalnevo.movie;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnevo.ThetaBaseActivity;
import com.jalnevo.util.Logger;
import com.jalnevo.view.SlideAnimation;
import com.calnotor.R;

import java.io.IOException;

/**
 * Controller Fragment top of Player
 *
 */
public class MovieController extends Fragment implements Runnable {

    /**
     * These are the commands the controller sends to the host activity.
     */
    public interface OnControllerChangeListener {
        void onPlayChanged(boolean playing);

        void onRepeatChanged(boolean repeat);

        void onResetChanged();

        void seekTo(int positionMs);

        void onRebuild();
    }

    /**
     * These are the queries the controller makes to read player state; setDuration and setTimeText
     * treat positions and duration as milliseconds.
     */
    public interface OnControllerStatusListener {
        boolean isPlaying();

        boolean isPrepared();

        int getCurrentPosition();

        int getDuration();

        boolean isMovieControllerVisibleInitially();
    }

    private static final Logger LOG = new Logger("MovieController");

    private OnControllerChangeListener mOnControllerChangeListener;
    private OnControllerStatusListener mOnControllerStatusListener;

    private LinearLayout panel;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar positionSeeker;
    private TextView positionText;
    private TextView durationText;
    private ToggleButton repeatButton;
    private ImageButton resetSightButton;
    private SharedPreferences prefs;
    private ObjectAnimator animation;
    // set true if Movie Played completely.
    private boolean completed = false;
    /**
     * Set when a user drag issues seekTo and cleared only through setSeeking, so further drag
     * movements are dropped until the owner reports that the seek has finished.
     */
    private boolean seeking = false;

    /**
     * Writes the same file and key that populateViewForOrientation reads and setRepeating writes,
     * so a value stored here is what the repeat toggle shows the next time the layout is inflated.
     */
    public static void setPreferenceRepeating(Context context, boolean isRepeat) {
        SharedPreferences prefs = context.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, isRepeat);
        editor.apply();
    }

    public static boolean getPreferenceRepeating(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Returns true when no value has been stored, the same default that
        // populateViewForOrientation uses.
        boolean result = true;
        result = prefs.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, result);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.d("onCreate");
        super.onCreate(savedInstanceState);
        // prefs must be ready before onCreateView, which reads the repeat setting while it builds
        // the panel.
        prefs = getActivity().getSharedPreferences(ThetaBaseActivity.SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LOG.d("onCreateView");
        // The layout goes inside a FrameLayout owned by this fragment, so onConfigurationChanged
        // can swap the content while the fragment's root view stays the same object.
        ViewGroup newContainer = new FrameLayout(getActivity());
        populateViewForOrientation(inflater, newContainer);
        return newContainer;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewGroup newContainer = (ViewGroup) getView();
        // Re-inflates the layout into the existing root under the new configuration, which
        // replaces every view field and click listener. The visibility rule from onStart is then
        // applied again, because the freshly inflated panel does not carry the earlier visibility.
        populateViewForOrientation(LayoutInflater.from(getActivity()), newContainer);
        if (!mOnControllerStatusListener.isMovieControllerVisibleInitially()) {
            panel.setVisibility(View.INVISIBLE);
        }
    }

    private void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        // Old views are cleared first so the second inflation does not stack another panel beside
        // the first.
        viewGroup.removeAllViewsInLayout();
        // With a non-null root, inflate attaches the layout to viewGroup and returns viewGroup
        // itself, so the lookups below search the whole container.
        View subview = inflater.inflate(R.layout.fragment_movie_controller_view, viewGroup);

        panel = (LinearLayout) subview.findViewById(R.id.layout_movie_controller_area);
        playButton = findImageButton(subview, R.id.movie_play);
        pauseButton = findImageButton(subview, R.id.movie_pause);
        positionSeeker = (SeekBar) subview.findViewById(R.id.movie_seek);
        repeatButton = (ToggleButton) subview.findViewById(R.id.movie_repeat);
        positionText = (TextView) subview.findViewById(R.id.movie_position);
        durationText = (TextView) subview.findViewById(R.id.movie_duration);
        resetSightButton = findImageButton(subview, R.id.movie_reset_site);

        // The stored state is pushed to the listener as well as to the toggle, so the player
        // matches the button after each inflation. setChecked runs before initPanel attaches the
        // change listener, so it does not write the preference again.
        boolean isRepeat = prefs.getBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, true);
        repeatButton.setChecked(isRepeat);
        mOnControllerChangeListener.onRepeatChanged(isRepeat);

        initPanel();
    }

    @Override
    public void onStart() {
        LOG.d("onStart");
        super.onStart();
        if (!mOnControllerStatusListener.isMovieControllerVisibleInitially()) {
            panel.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both interfaces; for any interface it lacks, the
        // matching field stays null and every later call through it would throw.
        if (activity instanceof OnControllerChangeListener) {
            mOnControllerChangeListener = (OnControllerChangeListener) activity;
        }
        if (activity instanceof OnControllerStatusListener) {
            mOnControllerStatusListener = (OnControllerStatusListener) activity;
        }
    }

    /**
     * The host rebuilds its player first, so initPanel then reads the rebuilt duration and
     * position and re-binds the listeners.
     */
    public void onRestart() throws IOException {
        mOnControllerChangeListener.onRebuild();
        initPanel();
    }

    public void setBottomY(int y) {
        if (panel != null) {
            // Places the panel's bottom edge at y; for y = 1000 and a 120 px tall panel, the top
            // goes to 880.
            panel.setY(y - panel.getHeight());
        }
    }

    public void show() {
        // A running slide is cancelled first so show and hide never animate the panel against each
        // other, and the new animator is kept for the next check.
        if(isAnimating()) {
            LOG.d("Now animating. Cancel it.");
            animation.cancel();
        }
        animation = SlideAnimation.In.slideUp(panel);
    }

    public void hide() {
        if(isAnimating()) {
            LOG.d("Now animating. Cancel it.");
            animation.cancel();
        }
        animation = SlideAnimation.Out.slideDown(panel);
    }

    public void play() {
        // Ignored until the player is prepared. Clearing completed lets updatePanel move the seek
        // bar again after playback has reached the end.
        if (mOnControllerStatusListener.isPrepared()) {
            enablePauseButton();
            completed = false;
            mOnControllerChangeListener.onPlayChanged(true);
        }
    }

    public void pause() {
        if (mOnControllerStatusListener.isPrepared()) {
            enablePlayButton();
            mOnControllerChangeListener.onPlayChanged(false);
        }
    }

    /**
     * Syncs the play and pause pair with the player; while completed is set, the seek position
     * stays where it is instead of being read back from the player.
     */
    public void updatePanel() {
        if (mOnControllerStatusListener.isPlaying()) {
            enablePauseButton();
        } else {
            enablePlayButton();
        }
        if (!completed) {
            setPositionSeekerPos(mOnControllerStatusListener.getCurrentPosition());
        }
    }

    @Override
    public void run() {
        // Only calls updatePanel, so running this fragment as a Runnable refreshes the panel.
        updatePanel();
    }


    private static ImageButton findImageButton(View subview, int id) {
        return (ImageButton) subview.findViewById(id);
    }

    private void initPanel() {
        // Duration comes first so the seek bar's maximum is set before the position is applied,
        // since SeekBar clamps progress to its current maximum.
        setDuration(mOnControllerStatusListener.getDuration());
        setPositionSeekerPos(mOnControllerStatusListener.getCurrentPosition());

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                play();
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pause();
            }
        });

        resetSightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnControllerChangeListener.onResetChanged();
            }
        });

        positionSeeker.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Remembers whether the movie was running when the drag began, so that only a movie
            // that was playing starts again when the finger lifts.
            private boolean played;

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (played) {
                    play();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                played = mOnControllerStatusListener.isPlaying();
                // Pauses while the thumb is dragged, and clears completed so updatePanel follows
                // the position again after a seek away from the end.
                pause();
                completed = false;
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek: setPositionSeekerPos changes progress with fromUser false,
                // so refreshing the bar never triggers a seek. The seeking flag lets one seekTo
                // through at a time, and progress is in milliseconds because setDuration sets the
                // maximum to the duration.
                if (fromUser && !seeking && mOnControllerStatusListener.isPrepared()) {
                    seeking = true;
                    mOnControllerChangeListener.seekTo(progress);
                }
            }
        });

        repeatButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Each toggle both informs the listener and stores the choice.
                setRepeating(isChecked);
            }
        });

    }

    public void enablePlayButton() {
        // Exactly one of the pair is visible, and GONE lets the shown button take the other's
        // place in the layout.
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.GONE);
    }

    private void enablePauseButton() {
        playButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    private boolean isAnimating() {
        // False before the first show or hide, when no animator exists yet.
        return animation != null && animation.isRunning();
    }

    public void setDuration(int msec) {
        // A zero or negative duration disables seeking and leaves the previous maximum and
        // duration text in place.
        if (msec > 0) {
            positionSeeker.setEnabled(true);
            positionSeeker.setMax(msec);
            setTimeText(msec, durationText);
        } else {
            positionSeeker.setEnabled(false);
        }
    }

    public void setPositionSeekerPos(int msec) {
        // Progress and text share one millisecond value, and the bar clamps it into its 0 to max
        // range.
        positionSeeker.setProgress(msec);
        setTimeText(msec, positionText);
    }

    private void setRepeating(boolean isRepeating) {
        // The listener is told first, then the preference is written asynchronously by apply under
        // the key the static helpers use.
        mOnControllerChangeListener.onRepeatChanged(isRepeating);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(ThetaBaseActivity.SHARED_PREFERENCE_KEY_MOVIE_REPEATING, isRepeating);
        editor.apply();
    }

    private void setTimeText(int msec, TextView view) {
        // Formats the time as minutes and seconds without wrapping minutes into hours: 125000 ms
        // gives 02:05 and 3725000 ms gives 62:05, while zero or negative input shows 00:00.
        int min = 0;
        int sec = 0;
        if (msec > 0) {
            min = (msec / (1000 * 60));
            sec = ((msec / 1000) % 60);
        }

        String timeText = String.format("%1$02d:%2$02d", min, sec);
        view.setText(timeText);
    }

    public OnControllerStatusListener getOnControllerStatusListener() {
        return mOnControllerStatusListener;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setSeeking(boolean seeking){
        // The owner clears this once a seek finishes, which lets onProgressChanged issue the next
        // drag seek.
        this.seeking = seeking;
    }

    public void setCompleted(boolean completed){
        // Setting it to true freezes the seek position in updatePanel until play or a drag clears
        // it.
        this.completed = completed;
    }

    public void setResetButtonDisable() {
        // Only the current button is disabled; a later re-inflation in onConfigurationChanged
        // creates a new button that this call has not touched.
        resetSightButton.setEnabled(false);
    }
}
