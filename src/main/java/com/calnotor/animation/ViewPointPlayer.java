/*
 * Plays a list of view points as a chain of tween segments. Each segment interpolates rotation,
 * position offset and angle of view from one point to the next, and every frame goes to the update
 * callback. animate picks the first segment, computes its duration from the rotation and
 * angle-of-view distance, fires the prepare callback and registers a TweenOperation whose progress
 * comes back through onUpdate and onComplete. When a segment ends, onComplete either signals
 * completion at the last point or calls the relay callback, from which continueAnimation starts
 * the next segment. currentPointIndex, startPoint, animationDuration, durationFactor and
 * currentOperation are shared by these paths, and the two updateDuration methods only rescale a
 * segment still held in currentOperation.
 */
package com.calnotor.animation;

import android.util.Log;

import com.jalnevo.opengl.util.MathUtil;
import com.jalnevo.util.Vector2;
import com.galvitro.convertlibrary.tween.Tween;
import com.galvitro.convertlibrary.tween.TweenOperation;
import com.galvitro.convertlibrary.tween.TweenPeriod;
import com.galvitro.convertlibrary.tween.values.TimingFunction;

import java.util.List;

/**
 * The player registers itself as the listener of each TweenOperation it creates, so onUpdate and
 * onComplete take only the ratio from the period and read everything else from the player's own
 * startPoint and currentPointIndex.
 */
public class ViewPointPlayer implements Tween.OnUpdateListener, Tween.OnCompleteListener {

    private static final String TAG = "ViewPointPlayer";
    public static final int ANIMATION_MAX_DURATION = 50;

    private static final float kDurationFactorDefault = 1.0f;
    /**
     * The tween value runs from this start ratio to kTweenEndRatio, and onUpdate uses it directly
     * as the interpolation weight; onComplete resets lastRatio back to it.
     */
    private static final float kTweenStartRatio = 0.0f;
    private static final float kTweenEndRatio = 1.0f;
    /**
     * Weighs angle-of-view change against rotation distance for the up, down, left and right
     * directions: a change of 10 gives 1.0, which replaces any smaller rotation delta in
     * parseTransitionVelocity.
     */
    private static final float kAOVDeltaFactor = 0.1f;
    /**
     * Smaller weight used for the short and long directions, where the same angle-of-view change
     * of 10 counts as only 0.35.
     */
    private static final float kAOVDeltaFactorForCustom = 0.035f;

    /**
     * updateDuration divides its incoming factor by this, so a factor of 1.25 leaves
     * durationFactor at 1 and a factor of 2.5 makes it 2.
     */
    public static final double ANIMATION_DURATION_FACTOR_RATIO = 1.25;

    private List<ViewPoint> viewPoints;

    /**
     * Index of the target point of the running segment; its start is at currentPointIndex - 1,
     * which processAnimation and stopAnimation read for the delay.
     */
    private int currentPointIndex;
    private ViewPoint startPoint;
    private TimingFunction easingType;
    /**
     * Divisor in every duration computed by parseTransitionVelocity, so a larger factor gives
     * shorter segments.
     */
    private double durationFactor;
    /**
     * Tweened ratio last delivered to onUpdate; set back to the start ratio whenever a segment
     * completes.
     */
    private double lastRatio;
    /**
     * Duration of the segment most recently started by animate or continueAnimation;
     * updateEasingType reuses it as is.
     */
    private double animationDuration;
    /**
     * Set only by onComplete at the last point and cleared only by animate(int).
     */
    private boolean mIsCompletion = false;

    private ViewPointPrepareCallback prepareCallback;
    private ViewPointUpdateCallback updateCallback;
    private ViewPointRelayCallback relayCallback;
    private ViewPointCompletionCallback completionCallback;

    /**
     * The operation last added to the tween; null before the first animate, after stopAnimation
     * and after the final segment completes, which is what isStoppedAnimation reports.
     */
    private TweenOperation currentOperation;

    /**
     * start the first tween with a fixed delay instead of the view point's delay
     */
    private boolean withDelay = false;

    public interface ViewPointPrepareCallback {
        void prepareCallback(ViewPoint viewPoint);
    }

    public interface ViewPointUpdateCallback {
        void updateCallback(ViewPoint viewPoint);
    }

    /**
     * Called from onComplete while points remain; continueAnimation on the passed player is the
     * method that advances to the next segment.
     */
    public interface ViewPointRelayCallback {
        void relayCallback(ViewPointPlayer player);
    }

    public interface ViewPointCompletionCallback {
        void completionCallback();
    }

    /**
     * constructor
     *
     * @param viewPoints a list of view points
     * @param prepare    prepare callback function is called by animate() with the start point before the tween starts
     * @param update     update callback function is called when layout needs to redraw itself
     * @param relay      relay callback function occurs when current tween partial operation complete and prepare for next tween partial operation
     * @param completion completion callback function is called when the tween operation complete
     */
    public ViewPointPlayer(List<ViewPoint> viewPoints,
                           ViewPointPrepareCallback prepare,
                           ViewPointUpdateCallback update,
                           ViewPointRelayCallback relay,
                           ViewPointCompletionCallback completion) {
        this.viewPoints = viewPoints;
        prepareCallback = prepare;
        updateCallback = update;
        relayCallback = relay;
        completionCallback = completion;

        // init default params
        currentPointIndex = 0;
        // Durations are divided by this factor, so 1 keeps each segment at its computed length.
        durationFactor = kDurationFactorDefault;
        lastRatio = kTweenStartRatio;
    }

    // start playing from the first point
    public void animate() {
        animate(0);
    }

    /**
     * Needs at least startPointIndex + 2 points, because the entry after the start is read as the
     * target.
     */
    public void animate(int startPointIndex) {
        mIsCompletion = false;
        currentPointIndex = startPointIndex;
        Log.d(TAG, viewPoints.toString());

        // The post-increment leaves currentPointIndex on the target, so start 0 gives index 1 and
        // the start is read back from index 0.
        ViewPoint viewPoint = viewPoints.get(currentPointIndex++);
        Log.d(TAG, String.format("Animation from > %d: rotationX: %f, rotationY: %f, AOV: %f, index: %d",
                viewPoint.index, viewPoint.rotation.x, viewPoint.rotation.y,
                viewPoint.angleOfView, (currentPointIndex - 1)));
        viewPoint = viewPoints.get(currentPointIndex);
        Log.d(TAG, String.format("Animation to > %d: rotationX: %f, rotationY: %f, AOV: %f, direction: %s, index: %d",
                viewPoint.index, viewPoint.rotation.x, viewPoint.rotation.y,
                viewPoint.angleOfView, viewPoint.direction.toString(), currentPointIndex));
        // The local startPoint shadows the field; animate(ViewPoint, double) is what sets the
        // field.
        ViewPoint startPoint = viewPoints.get(currentPointIndex - 1);
        ViewPoint toPoint = viewPoints.get(currentPointIndex);
        // Going through animate(from, to) computes the duration from the two points instead of
        // taking it from the start point.
        animate(startPoint, toPoint);
    }

    public void animate(ViewPoint viewPoint) {
        // The point's own duration field becomes the tween duration unchanged, without
        // durationFactor; the delay still comes from the entry before currentPointIndex, not from
        // this argument.
        animate(viewPoint, viewPoint.duration);
    }

    public void animate(ViewPoint fromPoint, ViewPoint toPoint) {
        // The target is copied and, if needed, shifted by a full turn, so equal start and target
        // rotations on the moving axis give a full-turn distance instead of zero.
        ViewPoint viewPoint = parsedTowardPoint(fromPoint, toPoint);
        double velocity = parseTransitionVelocity(fromPoint, viewPoint);
        // velocity here is a duration: parseTransitionVelocity's result is passed on as the tween
        // duration.
        animate(fromPoint, velocity);
    }

    /**
     * main process method, use this method you can start to run animation
     *
     * @param viewPoint start point of the animation
     * @param duration  constant duration parameter for animation
     */
    public void animate(ViewPoint viewPoint, double duration) {
        // Duration, start point and easing are kept in fields because onUpdate, updateEasingType
        // and the relay path read them later.
        animationDuration = duration;
        startPoint = viewPoint;
        // Easing comes from the start point, so each segment eases by its own start's setting.
        easingType = startPoint.easingType;

        // call prepare method
        prepareCallback.prepareCallback(startPoint);

        // prepare for animation operations based on tween mechanism
        processAnimation(animationDuration, easingType, withDelay);
    }

    /**
     * The operation gets the given invalidation listener and the player drops its reference, so
     * updateDuration no longer touches it and isStoppedAnimation returns true.
     */
    public void stopAnimation(TweenOperation.OnInvalidationListener invalidationCallback) {
        if (currentOperation != null) {
            if (withDelay) {
                // With withDelay on, the period's fixed delay of 1.5 is replaced by the start
                // point's own delayTime before the reference is dropped.
                currentOperation.getPeriod().setDelay(viewPoints.get(currentPointIndex - 1).delayTime);
            }
            currentOperation.setInvalidationListener(invalidationCallback);
            currentOperation = null;
        }
    }

    public void continueAnimation() {
        // The old target becomes startPoint and the index moves to the next entry, so this needs
        // currentPointIndex + 1 < size, which onComplete checks before relaying.
        startPoint = viewPoints.get(currentPointIndex++);
        ViewPoint viewPoint = viewPoints.get(currentPointIndex);
        viewPoint = parsedTowardPoint(startPoint, viewPoint);
        Log.d(TAG, String.format("update to > %d: rotationX: %f, rotationY: %f, AOV: %f, direction: %s, index: %d",
                viewPoint.index, viewPoint.rotation.x, viewPoint.rotation.y,
                viewPoint.angleOfView, viewPoint.direction, currentPointIndex));
        // The duration is computed against the shifted copy of the target, as in animate(from,
        // to).
        animationDuration = parseTransitionVelocity(startPoint, viewPoint);
        easingType = startPoint.easingType;

        // Unlike animate, this path skips the prepare callback and always passes false, so later
        // segments never get the fixed delay.
        processAnimation(animationDuration, easingType, false);
    }

    /**
     * update animation duration
     *
     * @param factor dynamic duration factor
     */
    public void updateDuration(double factor) {
        // The old factor is kept so the running operation can be rescaled by old / new.
        double currentFactor = durationFactor;
        durationFactor = factor / ANIMATION_DURATION_FACTOR_RATIO;

        if (currentOperation != null) {
            Tween prTween = Tween.Companion.newInstance();
            prTween.pause();
            double currentDuration = currentOperation.getPeriod().getDuration();
            Log.d(TAG, String.format("before velocity:%f newFactor:%f currentFactor:%f", currentDuration, factor, currentFactor));
            // Durations scale by old / new factor: when durationFactor goes from 1 to 2, a 4-unit
            // segment becomes 2.
            currentOperation.getPeriod().setDuration(currentDuration * currentFactor / durationFactor);
            Log.d(TAG, String.format("after velocity:%f", currentOperation.getPeriod().getDuration()));
            double currentTimeOffset = prTween.getTimeOffset();
            // Elapsed time inside the segment, measured from its start offset after the delay.
            double based_currentTime = currentTimeOffset - currentOperation.getPeriod().getStartOffset() - currentOperation.getPeriod().getDelay();
            // Shifting the start offset by t - t·old/new keeps progress: with t = 2 of 4 (ratio
            // 0.5) and the duration halved to 2, the offset is 1, elapsed becomes 1 and the ratio
            // stays 0.5.
            double offset = based_currentTime - based_currentTime * currentFactor / durationFactor;
            currentOperation.getPeriod().addStartOffset(offset);
            prTween.resume();
        }
    }

    /**
     * recompute the running operation's duration for the given segment, keeping its progress
     */
    public void updateDuration(ViewPoint fromPoint, ViewPoint toPoint) {
        Log.d(TAG, String.format("updateDuration:"));
        if (currentOperation != null) {
            // Acts only when from equals the running segment's start point, so a request for
            // another segment is ignored.
            if (fromPoint.equals(startPoint)) {
                Tween prTween = Tween.Companion.newInstance();
                prTween.pause();
                double currentDuration = currentOperation.getPeriod().getDuration();
                // The duration is computed from toPoint as given; no full-turn shift is applied
                // here, unlike animate.
                double newDuration = parseTransitionVelocity(fromPoint, toPoint);
                // Exact comparison; an unchanged duration leaves the period as it is.
                if (currentDuration != newDuration) {
                    double currentTimeOffset = prTween.getTimeOffset();
                    double based_currentTime = currentTimeOffset - currentOperation.getPeriod().getStartOffset() - currentOperation.getPeriod().getDelay();
                    // Same progress-keeping shift, here t - t·new/old: with t = 1 of 4 and a new
                    // duration of 8, the offset is -1, elapsed becomes 2 and the ratio stays 0.25.
                    double offset = based_currentTime - based_currentTime / currentDuration * newDuration;
                    currentOperation.getPeriod().addStartOffset(offset);
                    currentOperation.getPeriod().setDuration(newDuration);
                }
                prTween.resume();
            }
        }
    }

    public double getDurationFactor() {
        return durationFactor;
    }

    /**
     * update easing type
     *
     * @param type TimingFunction
     */
    public void updateEasingType(TimingFunction type) {
        easingType = type;
        // The current target becomes the new startPoint and the index moves on, so the new
        // operation runs the following segment with the previous animationDuration and the new
        // easing. It needs currentPointIndex + 1 < size, since onUpdate reads that entry.
        startPoint = viewPoints.get(currentPointIndex++);

        processAnimation(animationDuration, easingType, false);
    }

    /**
     * When set, the tween started by animate() waits a fixed delay instead of
     * the delay of its view point.
     *
     * @param includeDelay the state of this parameter
     */
    public void setWithDelay(boolean includeDelay) {
        // Only animate(ViewPoint, double) passes this to processAnimation; continueAnimation and
        // updateEasingType pass false, so only a segment started by animate gets the fixed delay.
        this.withDelay = includeDelay;
    }

    /**
     * 1.create tween operation
     * 2.set tween operation properties
     * 3.add tween operation to prtween
     */
    private void processAnimation(double duration, TimingFunction timingFunction, boolean withDelay) {
        Log.d(TAG, "processAnimation");
        // The tween runs a ratio from 0 to 1, which onUpdate maps onto rotation, position and
        // angle of view. The period starts at the tween clock's current time.
        TweenPeriod period = new TweenPeriod(kTweenStartRatio, kTweenEndRatio, duration,
                Tween.Companion.newInstance().getTimeOffset(), 0.0, 0.0);
        // The delay is read from the segment's start at currentPointIndex - 1, so
        // currentPointIndex must be at least 1 here.
        ViewPoint viewPoint = viewPoints.get(currentPointIndex - 1);
        if (withDelay) {
            // Fixed delay used in place of the point's delayTime when withDelay is passed true.
            period.setDelay(1.5);
        } else {
            period.setDelay(viewPoint.delayTime);
        }

        // The player is passed for the operation's listeners, which routes its progress into
        // onUpdate and onComplete.
        TweenOperation operation = new TweenOperation(period, this, this, this, timingFunction);

        // add this operation to prtween
        Tween.Companion.newInstance().addTweenOperation(operation);
        // Stored so stopAnimation and updateDuration can reach the running period.
        currentOperation = operation;
    }

    /**
     * Returns a segment duration, not a speed: a rotation distance, raised to the weighted
     * angle-of-view change if that is larger, divided by fromPoint.duration and durationFactor.
     * Example: distance 0.5 and angle-of-view change 10 in a drag direction give max(0.5, 1.0) =
     * 1.0; with duration 2 and factor 1 the result is 0.5.
     */
    public double parseTransitionVelocity(ViewPoint fromPoint, ViewPoint scrollToPoint) {
        Log.d(TAG, "parseTransitionVelocity");
        // A non-negative keyTime overrides the distance entirely: keyTime 3, duration 1.5 and
        // factor 1 give 2.
        if (fromPoint.keyTime >= 0) {
            return fromPoint.keyTime / fromPoint.duration / durationFactor;
        }

        // calculate the delta between the two points
        double delta = Math.sqrt(Math.pow(fromPoint.rotation.x - scrollToPoint.rotation.x, 2) + Math.pow(fromPoint.rotation.y - scrollToPoint.rotation.y, 2));

        // 推拽模式
        boolean dragPan = true;
        // Up, down, left and right measure the wrapped distance on their axis when the target is
        // not already in the direction of travel; Up from y 1 to y 2 measures 1 + 2π - 2 ≈ 5.28 on
        // y instead of 1.
        switch (fromPoint.direction) {
            case kDirectionUp:
                if (scrollToPoint.rotation.y >= fromPoint.rotation.y) {
                    delta = Math.sqrt(Math.pow(scrollToPoint.rotation.x - fromPoint.rotation.x, 2) + Math.pow(fromPoint.rotation.y + 2 * Math.PI - scrollToPoint.rotation.y, 2));
                }
                break;
            case kDirectionDown:
                if (fromPoint.rotation.y >= scrollToPoint.rotation.y) {
                    delta = Math.sqrt(Math.pow(scrollToPoint.rotation.x - fromPoint.rotation.x, 2) + Math.pow(scrollToPoint.rotation.y + 2 * Math.PI - fromPoint.rotation.y, 2));
                }
                break;
            case kDirectionLeft:
                if (scrollToPoint.rotation.x >= fromPoint.rotation.x) {
                    delta = Math.sqrt(Math.pow(fromPoint.rotation.x + 2 * Math.PI - scrollToPoint.rotation.x, 2) + Math.pow(scrollToPoint.rotation.y - fromPoint.rotation.y, 2));
                }
                break;
            case kDirectionRight:
                if (fromPoint.rotation.x >= scrollToPoint.rotation.x) {
                    delta = Math.sqrt(Math.pow(scrollToPoint.rotation.x + 2 * Math.PI - fromPoint.rotation.x, 2) + Math.pow(scrollToPoint.rotation.y - fromPoint.rotation.y, 2));
                }
                break;
            case kDirectionShort:
                // Short and long turn off drag mode, which selects the smaller angle-of-view
                // weight below.
                dragPan = false;
                // Each axis takes the signed shortest difference; squaring drops the sign.
                delta = Math.sqrt(Math.pow(deltaAlongShortestDistance(fromPoint.rotation.x, scrollToPoint.rotation.x), 2) + Math.pow(deltaAlongShortestDistance(fromPoint.rotation.y, scrollToPoint.rotation.y), 2));
                break;
            case kDirectionLong:
                dragPan = false;
                // Long goes the long way round only on x; y still takes the shortest difference.
                delta = Math.sqrt(Math.pow(deltaAlongLongestDistance(fromPoint.rotation.x, scrollToPoint.rotation.x), 2) + Math.pow(deltaAlongShortestDistance(fromPoint.rotation.y, scrollToPoint.rotation.y), 2));
                break;
            // Any other direction keeps the plain Euclidean distance and the drag weighting.
            default:
                break;
        }

        // other pan mode will concern another calculation
        if (dragPan) {
            delta = Math.max(delta, Math.abs(fromPoint.angleOfView - scrollToPoint.angleOfView) * kAOVDeltaFactor);
        } else {
            delta = Math.max(delta, Math.abs(fromPoint.angleOfView - scrollToPoint.angleOfView) * kAOVDeltaFactorForCustom);
        }
        double velocity = delta / fromPoint.duration / durationFactor;
        Log.d(TAG, String.format("parsed velocity:%f delta:%f duration:%f", velocity, delta, fromPoint.duration));
        return velocity;
    }

    /**
     * parse the ending point of the tween operation to immutable rotation data for duration
     */
    private ViewPoint parsedTowardPoint(ViewPoint startPoint, ViewPoint toPoint) {
        // copy the target point; its rotation is shifted by a full turn when it equals the start on the moving axis
        ViewPoint tmpPoint = new ViewPoint(toPoint.posXInView, toPoint.posYInView,
                toPoint.rotation, toPoint.angleOfView, animationDuration, toPoint.easingType,
                toPoint.direction, null);
        // The shift is applied to a fresh Vector2 and assigned to the copy, so this method doesn't
        // change the target's own rotation.
        Vector2 tmp_rotation = new Vector2(tmpPoint.rotation.x, tmpPoint.rotation.y);
        // Exact equality on the moving axis would mean zero travel; shifting by -2π for up and
        // left and +2π for down and right makes both the duration and the interpolated path a full
        // turn.
        switch (startPoint.direction) {
            case kDirectionUp:
                if (startPoint.rotation.y == toPoint.rotation.y) {
                    tmp_rotation.y -= 2 * Math.PI;
                    tmpPoint.rotation = tmp_rotation;
                }
                break;
            case kDirectionDown:
                if (startPoint.rotation.y == toPoint.rotation.y) {
                    tmp_rotation.y += 2 * Math.PI;
                    tmpPoint.rotation = tmp_rotation;
                }
                break;
            case kDirectionLeft:
                if (startPoint.rotation.x == toPoint.rotation.x) {
                    tmp_rotation.x -= 2 * Math.PI;
                    tmpPoint.rotation = tmp_rotation;
                }
                break;
            case kDirectionRight:
                if (startPoint.rotation.x == toPoint.rotation.x) {
                    tmp_rotation.x += 2 * Math.PI;
                    tmpPoint.rotation = tmp_rotation;
                }
                break;
            default:
                break;

        }

        return tmpPoint;
    }

    // get delta parses between two angle on the shortest distance
    private double deltaAlongShortestDistance(double a1, double a2) {
        // Signed difference a2 - a1 after normalising both angles, folded the other way round when
        // its magnitude is above π: a1 0.1 and a2 6.0 give 5.9, so the result is -(2π - 5.9) ≈
        // -0.38.
        double _a1 = MathUtil.normalize0To2Pi(a1);
        double _a2 = MathUtil.normalize0To2Pi(a2);
        double delta = _a2 - _a1;
        delta = Math.abs(delta) > Math.PI ? (delta < 0 ? 2 * Math.PI - Math.abs(delta) : (2 * Math.PI - Math.abs(delta)) * -1) : delta;
        return delta;
    }

    // get delta parses between two angle on the longest distance
    private double deltaAlongLongestDistance(double a1, double a2) {
        // Mirror of the shortest version: a difference under π in magnitude is replaced by the way
        // round, so 1 becomes -(2π - 1) ≈ -5.28 and -1 becomes 2π - 1, while an exact π is kept.
        double _a1 = MathUtil.normalize0To2Pi(a1);
        double _a2 = MathUtil.normalize0To2Pi(a2);
        double delta = _a2 - _a1;
        delta = Math.abs(delta) < Math.PI ? (delta < 0 ? 2 * Math.PI - Math.abs(delta) : (2 * Math.PI - Math.abs(delta)) * -1) : delta;
        return delta;
    }

    private Vector2 parseRotationToward(ViewPoint scrollTowardPoint, double ratio) {
        // Interpolates from the field startPoint by ratio. The moving axis only decreases for up
        // and left and only increases for down and right, wrapping through 2π when the target lies
        // the other way, and the cross axis takes the shortest route.
        Vector2 rotation = new Vector2();
        switch (startPoint.direction) {
            case kDirectionUp:
                rotation.x = deltaAlongShortestDistance(startPoint.rotation.x, scrollTowardPoint.rotation.x) * ratio + startPoint.rotation.x;
                // Up from y 0.5 to 6.0 moves down by 0.5 + 2π - 6.0 ≈ 0.78, so at ratio 1 y is
                // about -0.28, which the normalisation below turns back into 6.0.
                rotation.y = scrollTowardPoint.rotation.y > startPoint.rotation.y ? -(startPoint.rotation.y + 2 * Math.PI - scrollTowardPoint.rotation.y) * ratio + startPoint.rotation.y
                        : (scrollTowardPoint.rotation.y - startPoint.rotation.y) * ratio + startPoint.rotation.y;
                break;
            case kDirectionDown:
                rotation.x = deltaAlongShortestDistance(startPoint.rotation.x, scrollTowardPoint.rotation.x) * ratio + startPoint.rotation.x;
                rotation.y = scrollTowardPoint.rotation.y < startPoint.rotation.y ? (scrollTowardPoint.rotation.y + 2 * Math.PI - startPoint.rotation.y) * ratio + startPoint.rotation.y
                        : (scrollTowardPoint.rotation.y - startPoint.rotation.y) * ratio + startPoint.rotation.y;
                break;
            case kDirectionLeft:
                rotation = new Vector2();
                rotation.x = scrollTowardPoint.rotation.x > startPoint.rotation.x ? -(startPoint.rotation.x + 2 * Math.PI - scrollTowardPoint.rotation.x) * ratio + startPoint.rotation.x
                        : (scrollTowardPoint.rotation.x - startPoint.rotation.x) * ratio + startPoint.rotation.x;
                rotation.y = deltaAlongShortestDistance(startPoint.rotation.y, scrollTowardPoint.rotation.y) * ratio + startPoint.rotation.y;
                break;
            case kDirectionRight:
                rotation.x = scrollTowardPoint.rotation.x < startPoint.rotation.x ? (scrollTowardPoint.rotation.x + 2 * Math.PI - startPoint.rotation.x) * ratio + startPoint.rotation.x
                        : (scrollTowardPoint.rotation.x - startPoint.rotation.x) * ratio + startPoint.rotation.x;
                rotation.y = deltaAlongShortestDistance(startPoint.rotation.y, scrollTowardPoint.rotation.y) * ratio + startPoint.rotation.y;
                break;
            case kDirectionShort:
                deltaAlongShortestDistance(startPoint.rotation.x, scrollTowardPoint.rotation.x);
                deltaAlongShortestDistance(startPoint.rotation.y, scrollTowardPoint.rotation.y);
                rotation.x = deltaAlongShortestDistance(startPoint.rotation.x, scrollTowardPoint.rotation.x) * ratio + startPoint.rotation.x;
                rotation.y = deltaAlongShortestDistance(startPoint.rotation.y, scrollTowardPoint.rotation.y) * ratio + startPoint.rotation.y;
                break;
            case kDirectionLong:
                deltaAlongLongestDistance(startPoint.rotation.x, scrollTowardPoint.rotation.x);
                deltaAlongLongestDistance(startPoint.rotation.y, scrollTowardPoint.rotation.y);
                rotation.x = deltaAlongLongestDistance(startPoint.rotation.x, scrollTowardPoint.rotation.x) * ratio + startPoint.rotation.x;
                rotation.y = deltaAlongShortestDistance(startPoint.rotation.y, scrollTowardPoint.rotation.y) * ratio + startPoint.rotation.y;
                break;
            default:
                break;
        }
        // normalize to positive range
        rotation.x = (rotation.x < 0) ? (rotation.x + 2 * Math.PI) : rotation.x;
        // A negative component gets one 2π added, but values at or above 2π are left as they are;
        // down from y 6.0 to 0.5 ends near 6.78.
        rotation.y = (rotation.y < 0) ? (rotation.y + 2 * Math.PI) : rotation.y;
        return rotation;
    }

    @Override
    public void onUpdate(TweenPeriod period) {
        Log.d(TAG, String.format("onUpdate"));
        // get current animation's ratio
        double ratio = period.getTweenedValue();

        // The target is reparsed on every frame against the current startPoint, so the full-turn
        // shift used for the duration also shapes the path.
        ViewPoint scrollTowardPoint = viewPoints.get(currentPointIndex);
        scrollTowardPoint = parsedTowardPoint(startPoint, scrollTowardPoint);

        // position is passed as the offset from the start point
        double possition_x = (scrollTowardPoint.posXInView - startPoint.posXInView) * ratio;
        double position_y = (scrollTowardPoint.posYInView - startPoint.posYInView) * ratio;
        Vector2 rotation = parseRotationToward(scrollTowardPoint, ratio);
        // Angle of view interpolates linearly: 60 to 90 at ratio 0.5 gives 75.
        double aov = startPoint.angleOfView + (scrollTowardPoint.angleOfView - startPoint.angleOfView) * ratio;
        // A fresh ViewPoint is built for each frame, carrying animationDuration and the target's
        // easing and direction.
        ViewPoint newFrameViewPoint = new ViewPoint(possition_x, position_y, rotation, aov,
                animationDuration, scrollTowardPoint.easingType, scrollTowardPoint.direction, null);

        lastRatio = ratio;

        // call the update function according to the callback
        updateCallback.updateCallback(newFrameViewPoint);
    }

    @Override
    public void onComplete(TweenPeriod period) {
        Log.d(TAG, String.format("completion callback: %d", viewPoints.size()));
        lastRatio = kTweenStartRatio;

        // call the completion function according to the callback, otherwise to call relay callback
        if (viewPoints.size() - 1 == currentPointIndex) {
            // Reached when the finished segment's target is the last point; there is no relay, and
            // clearing currentOperation makes isStoppedAnimation true.
            mIsCompletion = true;
            completionCallback.completionCallback();
            currentOperation = null;
        } else {
            // Otherwise the relay callback gets this player; onComplete itself never advances
            // currentPointIndex, so nothing moves on until continueAnimation or a similar call
            // runs.
            relayCallback.relayCallback(this);
        }
    }

    public double getAnimationDuration() {
        // Total for the whole list, starting at index 0.
        return getAnimationDuration(0);
    }

    public double getAnimationDuration(int startPointIndex) {
        int count = viewPoints.size();
        // Fewer than two points from startPointIndex yields 0.
        if (count - startPointIndex <= 1) return 0;

        double result = 0;
        // Segment i runs from i - 1 to i, so n points from the start give n - 1 segments.
        for (int i = startPointIndex + 1; i < count; i++) {
            ViewPoint fromPoint = viewPoints.get(i - 1);
            ViewPoint toPoint = viewPoints.get(i);
            // Each target is shifted as animate would shift it, so each term matches the duration
            // continueAnimation computes; the fixed delay from setWithDelay is not part of the
            // sum.
            ViewPoint viewPoint = parsedTowardPoint(fromPoint, toPoint);
            double velocity = parseTransitionVelocity(fromPoint, viewPoint);
            // Each segment adds its computed duration plus the start point's delay, using
            // the current duration factor.
            result += velocity + fromPoint.delayTime;
        }
        return result;
    }

    public boolean isStoppedAnimation() {
        return currentOperation == null;
    }

    public boolean isCompletion() {
        return mIsCompletion;
    }

    /**
     * Index of the current segment's target, not its start.
     */
    public int getCurrentPointIndex() {
        return currentPointIndex;
    }
}
