/*
 * Keeps an ordered list of clips to be joined and derives the play list, the timeline and the
 * transitions from it. calcTime fills each item's playDuration, playStartTime and videoStartTime.
 * It runs after every add, delete or start-last-frame change, so the timing getters stay in step
 * with the list. When an item starts from its last frame and the shared blankItem is set, a blank
 * play item goes before it: half the blank time pads that item and the other half pads the item
 * before it. The index and time lookups walk the list in the same order to map between clips, play
 * items and milliseconds.
 */
package com.pelvilia.model.videojoin;

import android.graphics.Bitmap;

import com.pelvilia.utils.videolist.PlayItem;
import com.bellatra.theta.movie.transition.Transition;
import com.bellatra.theta.movie.transition.TransitionFadeInVideo;
import com.bellatra.theta.movie.transition.TransitionFadeOutVideo;
import com.bellatra.theta.movie.transition.TransitionSlideInVideo;
import com.bellatra.theta.movie.transition.TransitionSlideOutVideo;
import com.bellatra.theta.util.Matrix3;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the theme choice and the clip list; the list changes only through the add and delete
 * methods, each of which recomputes timings.
 */
public class VideoJoinInfo {
    private VideoJoinThemeType themeType = VideoJoinThemeType.None;
    private List<VideoJoinItem> videoJoinItemList = new ArrayList<>();
    /**
     * Shared by every instance. Its duration is the blank gap, split in half on each side of a
     * start-last-frame join. When null, the gap counts as 0 and no blank play item is made.
     */
    public static VideoJoinItem blankItem;

    public VideoJoinThemeType getThemeType() {
        return themeType;
    }

    public void setThemeType(VideoJoinThemeType themeType) {
        this.themeType = themeType;
    }

    /**
     * Returns null instead of throwing for any index outside the list, which is how
     * getNextVideoJoinItem and getPrevVideoJoinItem return null past either end.
     */
    public VideoJoinItem getVideoJoinItem(int index) {
        if (index < 0 || index >= videoJoinItemList.size()) {
            return null;
        } else {
            return videoJoinItemList.get(index);
        }
    }

    /**
     * Uses List.indexOf, so it matches by equals and returns -1 when the item is not in the list.
     */
    public int getVideoJoinItemIndex(VideoJoinItem videoJoinItem) {
        return videoJoinItemList.indexOf(videoJoinItem);
    }

    /**
     * Yields one entry per clip plus a blank entry before each start-last-frame clip while
     * blankItem is set; for clips A, B where B starts from its last frame this gives [A, blank,
     * B]. The blank entry carries no quaternion table.
     */
    public List<PlayItem> createPlayItemList() {
        List<PlayItem> playItemList = new ArrayList<>();
        for (VideoJoinItem videoJoinItem : videoJoinItemList) {
            if (videoJoinItem.isStartLastFrame() && blankItem != null) {
                playItemList.add(new PlayItem(blankItem.getVideoUri(), blankItem.getDuration(), blankItem.getSize(), null));
            }
            playItemList.add(videoJoinItem.getPlayItem());
        }
        return playItemList;
    }

    // Playing: PlayItemのインデックス→VideoJoinItem
    public VideoJoinItem getVideoJoinItemWithPlayItemIndex(int playItemIndex) {
        // Counts play items the way createPlayItemList builds them and returns the first clip
        // whose entries reach past playItemIndex, so a blank entry maps to the clip after it. With
        // [A, blank, B], indexes 1 and 2 both give B; an index at or past the end gives null.
        int videoJoinItemIndex = 0;
        int playItemCount = 0;
        while (videoJoinItemIndex < videoJoinItemList.size()) {
            VideoJoinItem videoJoinItem = videoJoinItemList.get(videoJoinItemIndex);
            if (videoJoinItem.isStartLastFrame() && blankItem != null) {
                playItemCount++;
            }
            playItemCount++;
            if (playItemCount > playItemIndex) {
                return videoJoinItem;
            }
            videoJoinItemIndex++;
        }
        return null;
    }

    // Playing: VideoJoinItem→PlayItemのインデックス
    public int getPlayItemIndex(VideoJoinItem videoJoinItem) {
        // Returns the index of the clip's own entry, after its blank; with [A, blank, B], B gives
        // 2. The blank is counted before the identity check so it is included. A clip not in the
        // list (compared with ==) gives -1.
        int playItemCount = 0;
        int videoJoinItemIndex = 0;
        while (videoJoinItemIndex < videoJoinItemList.size()) {
            VideoJoinItem listedItem = videoJoinItemList.get(videoJoinItemIndex);
            if (listedItem.isStartLastFrame() && blankItem != null) {
                playItemCount++;
            }
            if (listedItem == videoJoinItem) {
                break;
            }
            playItemCount++;
            videoJoinItemIndex++;
        }
        if (videoJoinItemIndex == videoJoinItemList.size()) {
            return -1;
        }
        return playItemCount;
    }

    public VideoJoinItem getNextVideoJoinItem(VideoJoinItem videoJoinItem) {
        // A clip not in the list gives null, and so does the last clip, because the shifted index
        // is out of range.
        int videoJoinItemIndex = getVideoJoinItemIndex(videoJoinItem);
        if (videoJoinItemIndex < 0) {
            return null;
        }
        videoJoinItemIndex++;
        return getVideoJoinItem(videoJoinItemIndex);
    }

    public VideoJoinItem getPrevVideoJoinItem(VideoJoinItem videoJoinItem) {
        int videoJoinItemIndex = getVideoJoinItemIndex(videoJoinItem);
        if (videoJoinItemIndex < 0) {
            return null;
        }
        videoJoinItemIndex--;
        return getVideoJoinItem(videoJoinItemIndex);
    }

    /**
     * Relies on calcTime having set playDuration. Returns the first clip whose cumulative end is
     * at or past playTime, so a time on a boundary belongs to the earlier clip: with durations
     * 3500 and 2500, 3500 gives the first and 3501 the second. Times past the total give the last
     * clip; an empty list gives null.
     */
    public VideoJoinItem getVideoJoinItemWithTime(int playTime) {
        if (videoJoinItemList.size() == 0) {
            return null;
        }

        int totalTime = 0;
        for (VideoJoinItem videoJoinItem : videoJoinItemList) {
            totalTime += videoJoinItem.getPlayDuration();
            if (totalTime >= playTime) {
                return videoJoinItem;
            }
        }

        return videoJoinItemList.get(videoJoinItemList.size() - 1);
    }

    /**
     * Writes the package-private flag directly, then recomputes all timings, since the flag
     * changes both this clip's and the previous clip's playDuration.
     */
    public void setStartLastFrame(VideoJoinItem videoJoinItem, boolean isStartLastFrame) {
        videoJoinItem.isStartLastFrame = isStartLastFrame;

        calcTime();
    }

    /**
     * An index out of range leaves everything unchanged.
     */
    public void setStartLastFrame(int index, boolean isStartLastFrame) {
        VideoJoinItem videoJoinItem = getVideoJoinItem(index);
        if (videoJoinItem == null) {
            // error
            return;
        }

        setStartLastFrame(videoJoinItem, isStartLastFrame);
    }


    /**
     * 0 when no blank item is set, so every half-blank offset in the class becomes 0.
     */
    private int getBlankTime() {
        if (blankItem == null)
            return 0;
        return blankItem.getDuration();
    }

    /**
     * Lays the clips end to end by playDuration. A start-last-frame clip gets half the blank at
     * its start, with its video starting after that half, and the clip before it gets the other
     * half at its end. Example: blank 1000, A 3000, B 2000 with B starting from its last frame. A
     * runs 0 to 3500; B plays from 3500, its video starts at 4000, it runs 2500; total 6000,
     * matching A, the full blank and B in the play list.
     */
    private void calcTime() {
        // Integer division: an odd blank duration loses 1 ms across the two halves.
        int blankTime = getBlankTime() / 2;

        int playStartTime = 0;
        for (int index = 0; index < videoJoinItemList.size(); index++) {
            VideoJoinItem videoJoinItem = videoJoinItemList.get(index);

            videoJoinItem.playStartTime = playStartTime;
            videoJoinItem.videoStartTime = playStartTime;

            int playDuration = videoJoinItem.getDuration();

            VideoJoinItem nextVideoJoinItem = getVideoJoinItem(index + 1);
            if (videoJoinItem.isStartLastFrame()) {
                playDuration += blankTime;

                videoJoinItem.videoStartTime += blankTime;
            }
            // 次の動画アイテムが最終フレームから再生の場合は、ブランクの半分を追加する
            if (nextVideoJoinItem != null && nextVideoJoinItem.isStartLastFrame()) {
                playDuration += blankTime;
            }

            videoJoinItem.playDuration = playDuration;

            playStartTime += playDuration;
        }
    }

    /**
     * Sums the playDuration of the clips before this one, matched by ==; a clip not in the list
     * gets the total play time.
     */
    public int getPlayStartTime(VideoJoinItem videoJoinItem) {
        int startTime = 0;
        for (VideoJoinItem videoJoinItem2 : videoJoinItemList) {
            if (videoJoinItem2 == videoJoinItem) {
                return startTime;
            }
            startTime += videoJoinItem2.getPlayDuration();
        }
        return startTime;
    }

    /**
     * Indexes at or below 0 give 0 and indexes at or past the end give the total, so an index
     * equal to the count gives the end of the timeline.
     */
    public int getPlayStartTime(int index) {
        if (index <= 0) {
            return 0;
        }
        if (index >= videoJoinItemList.size()) {
            return getTotalPlayTime();
        }
        return getPlayStartTime(videoJoinItemList.get(index));
    }

    /**
     * Gives the same value calcTime stores as videoStartTime: the play start, plus half the blank
     * for a start-last-frame clip.
     */
    public int getVideoStartTime(VideoJoinItem videoJoinItem2) {
        int time = getPlayStartTime(videoJoinItem2);

        if (videoJoinItem2.isStartLastFrame()) {
            time += getBlankTime() / 2;
        }

        return time;
    }

    /**
     * For a start-last-frame clip this is where the blank begins, half a blank before the play
     * start and so inside the previous clip's padding; in the calcTime example, B gives 3000.
     * Otherwise it is TRANSITION_RANGE before the play start, held at 0 for the first clip.
     */
    public int getTransitionStartTime(VideoJoinItem videoJoinItem2) {
        int time = getPlayStartTime(videoJoinItem2);

        if (videoJoinItem2.isStartLastFrame()) {
            time -= getBlankTime() / 2;
        } else {
            time -= VideoJoinItem.TRANSITION_RANGE;
            if (time < 0) {
                time = 0;
            }
        }

        return time;
    }

    /**
     * Maps a position inside the clip's own video to the timeline by adding it to
     * getVideoStartTime.
     */
    public int getCurrentTime(VideoJoinItem videoJoinItem, int playingTime) {
        int startTime = getVideoStartTime(videoJoinItem);
        if (startTime < 0) {
            return -1;
        }
        return startTime + playingTime;
    }

    /**
     * Sums playDuration, so the total includes the blank halves added by calcTime.
     */
    public int getTotalPlayTime() {
        int time = 0;
        for (VideoJoinItem videoJoinItem : videoJoinItemList) {
            time += videoJoinItem.getPlayDuration();
        }
        return time;
    }

    /**
     * Before removal, the following clip loses its transition and start-last-frame setting,
     * because its predecessor is about to change. Timings are recomputed once by that
     * setStartLastFrame call and again after the removal.
     */
    public void deleteVideoJoinItem(VideoJoinItem videoJoinItem) {
        int index = videoJoinItemList.indexOf(videoJoinItem);
        if (index != videoJoinItemList.size() - 1) {
            videoJoinItemList.get(index + 1).setTransitionType(VideoJoinItem.TransitionType.NONE);
            setStartLastFrame(index + 1, false);
        }
        videoJoinItemList.remove(videoJoinItem);

        calcTime();
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside the list, as List.get does.
     */
    public void deleteVideoJoinItem(int index) {
        deleteVideoJoinItem(videoJoinItemList.get(index));
    }

    /**
     * Inserts at index, then clears the new clip's transition and start-last-frame flag so it
     * joins with no effect; the clip now after it keeps its own settings.
     */
    public void addVideoJoinItem(int index, VideoJoinItem videoJoinItem) {
        videoJoinItemList.add(index, videoJoinItem);
        videoJoinItem.setTransitionType(VideoJoinItem.TransitionType.NONE);
        setStartLastFrame(videoJoinItem, false);

        calcTime();
    }

    /**
     * Appends without touching the clip's transition or flag, then recomputes times so its
     * playDuration is set.
     */
    public void addVideoJoinItem(VideoJoinItem videoJoinItem) {
        videoJoinItemList.add(videoJoinItem);

        calcTime();
    }

    public int getVideoJoinItemCount() {
        return videoJoinItemList.size();
    }

    public int indexOf(VideoJoinItem videoJoinItem) {
        return videoJoinItemList.indexOf(videoJoinItem);
    }

    /**
     * Builds one transition per clip after the first whose type is not NONE, from the previous
     * clip's last frame and tilt matrix to this clip's first frame and tilt matrix. lastTime is
     * the sum of earlier playDurations, so the window spans TRANSITION_RANGE either side of this
     * clip's play start: after a 3000 ms clip it runs 2500 to 3500.
     */
    public List<Transition> createTransitionList() {
        List<Transition> transitionList = new ArrayList<>();

        Bitmap lastToneCurvePointArray = null, firstToneCurvePointArray;
        Matrix3 lastTiltMatrix = null, firstTiltMatrix;
        int lastTime = 0;
        for (int index = 0; index < videoJoinItemList.size(); index++) {
            VideoJoinItem videoJoinItem = videoJoinItemList.get(index);
            long duration = videoJoinItem.getPlayDuration();
            firstToneCurvePointArray = videoJoinItem.getFirstFrame();
            firstTiltMatrix = videoJoinItem.getFirstTiltMatrix();
            if (index > 0) {
                // Transition 作成
                Transition transition = createTransition(videoJoinItem.getTransitionType(),
                        lastToneCurvePointArray, lastTiltMatrix, firstToneCurvePointArray, firstTiltMatrix, lastTime - VideoJoinItem.TRANSITION_RANGE, lastTime + VideoJoinItem.TRANSITION_RANGE);
                if (transition != null) {
                    transitionList.add(transition);
                }
            }
            // Read after the transition is made, so on the next pass these hold this clip's values
            // as the outgoing side.
            lastToneCurvePointArray = videoJoinItem.getLastFrame();
            lastTiltMatrix = videoJoinItem.getLastTiltMatrix();
            lastTime += (int) duration;
        }

        return transitionList;
    }

    /**
     * Maps a transition type to its transition class; NONE gives null, which createTransitionList
     * skips.
     */
    private Transition createTransition(VideoJoinItem.TransitionType transitionType, Bitmap lastFrameBitmap, Matrix3 lastTiltMatrix, Bitmap firstFrameBitmap, Matrix3 firstTiltMatrix, int startTimeMSec, int endTimeMSec) {
        Transition trans = null;
        switch (transitionType) {
            case NONE:
                break;
            case FADE_IN:
                trans = new TransitionFadeInVideo(lastFrameBitmap, lastTiltMatrix, firstFrameBitmap, firstTiltMatrix, startTimeMSec, endTimeMSec);
                break;
            case FADE_OUT:
                trans = new TransitionFadeOutVideo(lastFrameBitmap, lastTiltMatrix, firstFrameBitmap, firstTiltMatrix, startTimeMSec, endTimeMSec);
                break;
            case SLIDE_IN:
                trans = new TransitionSlideInVideo(lastFrameBitmap, lastTiltMatrix, firstFrameBitmap, firstTiltMatrix, startTimeMSec, endTimeMSec);
                break;
            case SLIDE_OUT:
                trans = new TransitionSlideOutVideo(lastFrameBitmap, lastTiltMatrix, firstFrameBitmap, firstTiltMatrix, startTimeMSec, endTimeMSec);
                break;
        }

        return trans;
    }

}
