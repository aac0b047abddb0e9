/*
 * Plays a camera path through a list of ViewPoints one segment at a time on the shared Tween
 * instance. animate starts the segment from a given index to the next point. Each tween tick
 * arrives in onUpdate, which blends view position, rotation and angle of view between startPoint
 * and an adjusted target and passes a new ViewPoint to the update listener. When a segment ends,
 * onComplete either reports completion at the last point or hands the player to the relay
 * listener, and continueAnimation then starts the following segment. Segment lengths come from the
 * angular distance covered, the start point's duration and a speed factor that updateDuration can
 * change while a segment runs.
 */
package com.galvitro.convertlibrary.tween

import com.galvitro.convertlibrary.tween.values.AnimationData
import com.galvitro.convertlibrary.tween.values.AnimationDirection
import com.galvitro.convertlibrary.tween.values.CameraAngle
import com.galvitro.convertlibrary.tween.values.TimingFunction
import com.galvitro.mathlibrary.math.Vector2
import timber.log.Timber
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Each segment runs as one TweenOperation whose tweened value, from 0 to 1, is used directly as
 * the blend ratio. currentPointIndex always indexes the segment's target, and startPoint is the
 * point just before it; the four constructor listeners are the only outputs.
 */
class ViewPointPlayer(
    private val viewPoints: List<ViewPoint>,
    private val onViewPointPrepareListener: OnViewPointPrepareListener,
    private val onViewPointUpdateListener: OnViewPointUpdateListener,
    private val onViewPointRelayListener: OnViewPointRelayListener,
    private val onViewPointCompletionListener: OnViewPointCompletionListener
) : Tween.OnUpdateListener, Tween.OnCompleteListener {

    /**
     * Stays null until animate or continueAnimation runs; onUpdate dereferences it with !!, so a
     * tick before either call throws.
     */
    private var startPoint: ViewPoint? = null
    /**
     * Tween length of the running segment; it is copied into the animationData.duration of targets
     * built by parsedTowardPoint and of every emitted point.
     */
    private var animationDuration = 0.0
    /**
     * animate sets this to index + 1, and continueAnimation moves it up by one, so it names the
     * target point.
     */
    private var currentPointIndex = 0
    /**
     * Divides every segment length, so a larger factor means a shorter tween; 2.0 halves each
     * duration.
     */
    private var durationFactor = DURATION_FACTOR_DEFAULT

    /**
     * Copied from the start point of each segment and handed to the TweenOperation.
     */
    private var easingType: TimingFunction? = null
    /**
     * Null when no segment is running, after the final completion or stopAnimation; updateDuration
     * then only changes the factor.
     */
    private var currentOperation: TweenOperation? = null

    /**
     * When true, the segment started by animate waits DISPLAY_DELAY_TIME_ANIMATION instead of the
     * start point's delayTime, and stopAnimation restores that delayTime.
     */
    private var withDelay = false
    /**
     * Holds the ratio of the latest tick and is reset to 0.0 whenever a segment completes.
     */
    private var lastRatio = 0.0
    /**
     * Set true once the last point is reached and cleared by animate.
     */
    private var isCompletion = false

    override fun onComplete(period: TweenPeriod) {
        Timber.d("completion callback: ${viewPoints.size}")
        lastRatio = 0.0
        // True when the target just reached is the last point; with three points, the segment
        // ending at index 2 finishes the path.
        if (viewPoints.size - 1 == currentPointIndex) {
            isCompletion = true
            onViewPointCompletionListener.onCompletion()
            // Dropping the finished operation keeps later updateDuration or stopAnimation calls
            // from editing it.
            currentOperation = null
        } else {
            // The player does not advance here; the relay listener receives it and decides when to
            // call continueAnimation.
            onViewPointRelayListener.onRelay(this)
        }
    }

    override fun onUpdate(period: TweenPeriod) {
        val ratio = period.tweenedValue

        val toViewPoint = viewPoints[currentPointIndex]
        // Start of the segment; throws if no segment has been prepared.
        val fromViewPoint = startPoint!!

        // Rebuilt on every tick. Only the rotation can differ from the raw target, through the
        // full-turn wrap, so position and angle of view blend toward the real target values.
        val parsedToward = parsedTowardPoint(fromViewPoint,toViewPoint)

        // calculate position in view
        val rotationX = fromViewPoint.cameraAngle.posXInView +
            (parsedToward.cameraAngle.posXInView - fromViewPoint.cameraAngle.posXInView) * ratio
        // Same linear blend as x; posY going from 100 to 300 gives 150 at ratio 0.25.
        val rotationY = fromViewPoint.cameraAngle.posYInView +
            (parsedToward.cameraAngle.posYInView - fromViewPoint.cameraAngle.posYInView) * ratio

        // calculate Rotation
        val rotation = parseRotationToward(parsedToward, ratio)

        // calculate Angle Of View
        val angleOfView =
            fromViewPoint.cameraAngle.angleOfView +
                    (parsedToward.cameraAngle.angleOfView -
                    fromViewPoint.cameraAngle.angleOfView) * ratio

        // update viewPoint
        val updatedViewPoint = ViewPoint(
            cameraAngle = CameraAngle(
                posXInView = rotationX,
                posYInView = rotationY,
                angleOfView = angleOfView,
                rotation = rotation
            ),
            animationData = AnimationData(
                duration = animationDuration,
                direction = parsedToward.animationData.direction,
                easingType = parsedToward.animationData.easingType,
                delayTime = 0.0
            )
        )

        // Recorded only after the point is built, just before it is emitted.
        lastRatio = ratio
        onViewPointUpdateListener.onUpdate(updatedViewPoint)
    }

    fun updateDuration(newFactor: Double) {
        val currentFactor = durationFactor
        // Dividing by 1.25 means passing 1.25 restores the default factor 1.0, and passing 2.5
        // gives 2.0.
        durationFactor = newFactor / ANIMATION_DURATION_FACTOR_RATIO

        // Only a running segment is rescaled; later segments pick up the new factor when their
        // lengths are computed.
        currentOperation?.let { operation ->
            val tween = Tween.newInstance()
            // The shared tween is paused while its period is edited and is resumed once the new
            // duration and offset are both in place.
            tween.pause()

            val originDuration = operation.period.duration
            Timber.d("before velocity:$originDuration newFactor:$newFactor currentFactor:$currentFactor")
            // Rescales by old factor over new factor; with factor 1.0 moving to 2.0, a 4.0
            // duration becomes 2.0.
            operation.period.duration = originDuration * currentFactor / durationFactor
            Timber.d("after velocity:${operation.period}")

            val offset = tween.timeOffset
            // Time since this period started on the tween clock.
            val currentTime = offset - operation.period.startOffset
            // Time actually spent blending, with the delay excluded.
            val progressTime = currentTime - operation.period.delay

            // Passes progressTime times (1 - old/new factor); with 1.0 elapsed and factors 1.0 to
            // 2.0 this is 0.5, which shrinks elapsed progress to 0.5 so the fraction done stays
            // 0.25 of the halved duration.
            operation.period.addStartOffset(
                progressTime - (progressTime * currentFactor / durationFactor)
            )
            tween.resume()
        }
    }

    /**
     * This sums, from index to the end, each segment's length plus its start point's delayTime. It
     * returns 0.0 when fewer than two points remain and uses the current durationFactor.
     */
    fun getAnimationDuration(index: Int = 0): Double {
        var duration = 0.0
        var i = index
        // Runs while a next point exists; three points from index 0 add two segments, and from
        // index 2 the loop adds nothing.
        while (viewPoints.size > i + 1) {
            val fromViewPoint = viewPoints[i]
            val toViewPoint = viewPoints[i + 1]
            // Goes through parsedTowardPoint, so equal coordinates count as a full turn just as in
            // playback, and reads durationFactor, so the total changes after updateDuration.
            duration += parseTransitionVelocity(
                fromViewPoint,
                parsedTowardPoint(fromViewPoint,toViewPoint)
            ) + fromViewPoint.animationData.delayTime
            i++
        }
        return duration
    }

    fun animate(index: Int = 0) {
        // index + 1 must be a valid index, or the reads below throw IndexOutOfBoundsException.
        isCompletion = false
        currentPointIndex = index

        Timber.d("${viewPoints.toString()}")

        // set list index and move to next
        val currentViewPoint = viewPoints[currentPointIndex++]
        Timber.d("Animation from > ${currentViewPoint.index}: rotation: ${currentViewPoint.cameraAngle.rotation}, AOV: ${currentViewPoint.cameraAngle.angleOfView}, index: ${currentPointIndex-1}")

        // currentPointIndex has already moved to the target by the post-increment above.
        val nextViewPoint = viewPoints[currentPointIndex]
        Timber.d("Animation to > ${nextViewPoint.index}: rotation: ${nextViewPoint.cameraAngle.rotation}, AOV: ${nextViewPoint.cameraAngle.angleOfView}, direction: ${nextViewPoint.animationData.direction}, index: ${currentPointIndex}")

        // get animation duration
        animationDuration = parseTransitionVelocity(
            currentViewPoint,
            parsedTowardPoint(currentViewPoint,nextViewPoint)
        )

        // set start point
        startPoint = currentViewPoint

        // set easing type
        easingType = startPoint?.animationData?.easingType

        // Fired once per animate call, before the tween is registered, with the raw start point;
        // continueAnimation does not fire it.
        onViewPointPrepareListener.onPrepare(startPoint!!)
        // start animation
        processAnimation(
            duration = animationDuration,
            easing = easingType,
            withDelay = withDelay
        )
    }

    fun stopAnimation(listener: TweenOperation.OnInvalidationListener?) {
        if (currentOperation != null) {
            // Puts back the start point's own delay in place of the display delay set by
            // processAnimation.
            if (withDelay) {
                currentOperation!!.period.delay =
                    viewPoints[currentPointIndex - 1].animationData.delayTime
            }

            // The operation is not removed from the Tween here; it only receives the listener, and
            // the player then forgets it.
            currentOperation!!.invalidationListener = listener
        }
        // Cleared even when nothing was running.
        currentOperation = null
    }

    fun continueAnimation() {
        // Update start point to previous animation last point
        startPoint = viewPoints[currentPointIndex++]

        // set list index and move to next
        val nextViewPoint = viewPoints[currentPointIndex]
        // Built once and reused for the log and the length, unlike onUpdate, which rebuilds it per
        // tick.
        val parsedToward = parsedTowardPoint(startPoint!!, nextViewPoint)
        Timber.d("update to > ${parsedToward.index}: rotation: ${parsedToward.cameraAngle.rotation}, parsedToward.angleOfView}, direction: ${parsedToward.animationData.direction}, index: ${currentPointIndex}")

        // get animation duration
        animationDuration = parseTransitionVelocity(
            startPoint!!,
            parsedToward
        )

        // update easing type
        easingType = startPoint?.animationData?.easingType

        // Segments started here never use the display delay, only the start point's delayTime.
        processAnimation(
            duration = animationDuration,
            easing = easingType,
            withDelay = false
        )
    }

    private fun processAnimation(duration: Double, easing: TimingFunction?, withDelay: Boolean) {
        Timber.d("processAnimation")
        // Starts at the current tween clock with a 0 to 1 range.
        val period = getPeriodWithStartValue(duration = duration)

        // This is the same point as startPoint, because currentPointIndex names the target.
        val currentViewPoint = viewPoints[currentPointIndex - 1]
        period.delay = if (withDelay) DISPLAY_DELAY_TIME_ANIMATION else currentViewPoint.animationData.delayTime

        // The player passes itself as the callbacks, so the tween can reach onUpdate and
        // onComplete here.
        val operation = TweenOperation(period, this, this, this, easing)
        Tween.newInstance().addTweenOperation(operation)
        // Stored so that updateDuration and stopAnimation can reach the running period.
        currentOperation = operation
    }

    /**
     * Returns the tween length for one segment, not a rate: rotation distance, raised to a scaled
     * angle-of-view change if that is larger, then divided by the start point's duration and by
     * durationFactor.
     */
    private fun parseTransitionVelocity(from: ViewPoint, toward: ViewPoint): Double {
        Timber.d("parseTransitionVelocity")

        var result: Double
        // short/long directions use a smaller angle-of-view factor
        var isShortOrLongDirection = false

        // Each branch takes the straight-line distance in (rotation.x, rotation.y), unwrapping the
        // named axis by 2π when moving that way would cross the 0/2π seam.
        when (from.animationData.direction) {
            AnimationDirection.DIRECTION_DOWN -> {
                // DOWN travels toward larger y; from y 5.0 to y 1.0 gives dy = 1.0 + 2π - 5.0 ≈
                // 2.28.
                if(from.cameraAngle.rotation.y >= toward.cameraAngle.rotation.y) {
                    result = sqrt(
                        (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (toward.cameraAngle.rotation.y +  (2 * kotlin.math.PI) - from.cameraAngle.rotation.y).pow(2.0))
                } else {
                    result = sqrt(
                        (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y).pow(2.0))
                }
            }
            AnimationDirection.DIRECTION_UP -> {
                // UP travels toward smaller y; from y 1.0 to y 5.0 gives 1.0 + 2π - 5.0 ≈ 2.28.
                if(toward.cameraAngle.rotation.y >= from.cameraAngle.rotation.y) {
                    result = sqrt(
                        (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (from.cameraAngle.rotation.y + (2 * kotlin.math.PI) - toward.cameraAngle.rotation.y).pow(2.0))
                } else {
                    result = sqrt(
                        (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y).pow(2.0))
                }
            }
            AnimationDirection.DIRECTION_LEFT -> {
                // LEFT travels toward smaller x and wraps when the target x is not below the start
                // x.
                if(toward.cameraAngle.rotation.x >= from.cameraAngle.rotation.x) {
                    result = sqrt(
                        (from.cameraAngle.rotation.x + (2 * kotlin.math.PI) - toward.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y).pow(2.0))
                } else {
                    result = sqrt(
                        (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y).pow(2.0))
                }
            }
            AnimationDirection.DIRECTION_RIGHT -> {
                // RIGHT travels toward larger x and wraps when the target x is not above the start
                // x.
                if(from.cameraAngle.rotation.x >= toward.cameraAngle.rotation.x) {
                    result = sqrt(
                        (toward.cameraAngle.rotation.x +  (2 * kotlin.math.PI) - from.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y).pow(2.0))
                } else {
                    result = sqrt(
                        (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x).pow(
                            2.0
                        ) + (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y).pow(2.0))
                }
            }
            AnimationDirection.DIRECTION_SHORT -> {
                isShortOrLongDirection = true
                // Both axes take the shortest signed turn.
                val rotationXScopeToward = deltaAlongShortestDistance(
                    from.cameraAngle.rotation.x,
                    toward.cameraAngle.rotation.x
                )
                val rotationYScopeToward = deltaAlongShortestDistance(
                    from.cameraAngle.rotation.y,
                    toward.cameraAngle.rotation.y
                )
                result = sqrt((rotationXScopeToward).pow(2.0) + (rotationYScopeToward).pow(2.0))
            }
            AnimationDirection.DIRECTION_LONG -> {
                isShortOrLongDirection = true
                // x takes the long way round while y still takes the shortest turn.
                val rotationXScopeToward = deltaAlongLongestDistance(
                    from.cameraAngle.rotation.x,
                    toward.cameraAngle.rotation.x
                )
                val rotationYScopeToward = deltaAlongShortestDistance(
                    from.cameraAngle.rotation.y,
                    toward.cameraAngle.rotation.y
                )
                result = sqrt((rotationXScopeToward).pow(2.0) + (rotationYScopeToward).pow(2.0))
            }
            else -> {
                // Any other direction uses the raw difference with no wrap.
                result = sqrt(
                    (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x).pow(
                        2.0
                    ) + (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y).pow(2.0))
            }
        }

        // AOV change sets a floor on the length; going from 60 to 30 gives 30 × 0.1 = 3.0, which
        // beats a 2.28 rotation, while SHORT or LONG give only 30 × 0.035 = 1.05.
        val aovResult = abs(from.cameraAngle.angleOfView - toward.cameraAngle.angleOfView)
        val factor = if (isShortOrLongDirection) AOV_DELTA_FACTOR_FOR_CUSTOM else AOV_DELTA_FACTOR
        result = maxOf(result, aovResult * factor)

        // For example, 3.0 / duration 2.0 / factor 1.0 = 1.5. A zero duration yields Infinity, or
        // NaN when the distance is also 0.
        val velocity = (result / from.animationData.duration) / durationFactor
        Timber.d("parsed velocity:$velocity delta:$result duration:${from.animationData.duration}")
        return velocity
    }

    private fun parsedTowardPoint(from: ViewPoint, toward: ViewPoint): ViewPoint {

        // Copies the target with delay 0 and the animationDuration field as it stands at call
        // time.
        val parsedToward = ViewPoint(
            cameraAngle = CameraAngle(
                posXInView = toward.cameraAngle.posXInView,
                posYInView = toward.cameraAngle.posYInView,
                angleOfView = toward.cameraAngle.angleOfView,
                rotation = toward.cameraAngle.rotation
            ),
            animationData = AnimationData(
                duration = animationDuration,
                direction = toward.animationData.direction,
                easingType = toward.animationData.easingType,
                delayTime = 0.0
            )
        )

        // Edits go to a new Vector2, so the rotation of the passed target is left as it was.
        val rotation = Vector2(parsedToward.cameraAngle.rotation.x, parsedToward.cameraAngle.rotation.y)

        // Chosen by the start point's direction. Only exact equality on the moving axis triggers
        // the wrap; RIGHT with both x at 1.0 sets the target x to 1.0 + 2π, so a full turn plays
        // instead of none.
        when (from.animationData.direction) {
            AnimationDirection.DIRECTION_DOWN -> {
                if(from.cameraAngle.rotation.y == toward.cameraAngle.rotation.y) {
                    rotation.y += (2 * kotlin.math.PI)
                    parsedToward.cameraAngle.rotation = rotation
                }
            }
            AnimationDirection.DIRECTION_UP -> {
                if(from.cameraAngle.rotation.y == toward.cameraAngle.rotation.y) {
                    rotation.y -= (2 * kotlin.math.PI)
                    parsedToward.cameraAngle.rotation = rotation
                }
            }
            AnimationDirection.DIRECTION_LEFT -> {
                if(from.cameraAngle.rotation.x == toward.cameraAngle.rotation.x) {
                    rotation.x -= (2 * kotlin.math.PI)
                    parsedToward.cameraAngle.rotation = rotation
                }
            }
            AnimationDirection.DIRECTION_RIGHT -> {
                if(from.cameraAngle.rotation.x == toward.cameraAngle.rotation.x) {
                    rotation.x += (2 * kotlin.math.PI)
                    parsedToward.cameraAngle.rotation = rotation
                }
            }
            else -> {}
        }

        return parsedToward
    }

    /**
     * Get delta value from shortest distance
     */
    private fun deltaAlongShortestDistance(from: Double, to: Double): Double {
        // Both angles are first brought into [0, 2π), so inputs outside that range compare
        // correctly.
        val fromAngle = normalize0To2Pi(from)
        val toAngle = normalize0To2Pi(to)
        val delta = toAngle - fromAngle

        // Flips to the complementary turn when the raw delta is beyond π; from 0.2 to 6.0, delta
        // 5.8 becomes -(2π - 5.8) ≈ -0.48. A delta of exactly ±π is returned as is.
        return if (abs(delta) > PI) {
            if (delta < 0) (2 * PI - abs(delta))
            else (2 * PI - abs(delta)) * -1
        } else {
            delta
        }
    }

    /**
     * Get delta value from longest distance
     */
    private fun deltaAlongLongestDistance(from: Double, to: Double): Double {
        // Both angles are normalized the same way as in the shortest variant.
        val fromAngle = normalize0To2Pi(from)
        val toAngle = normalize0To2Pi(to)
        val delta = toAngle - fromAngle

        // Flips the short turn into the long one; from 0.2 to 1.0, 0.8 becomes -(2π - 0.8) ≈
        // -5.48. Equal angles give -2π, a full negative turn.
        return if (abs(delta) < PI) {
            if (delta < 0) (2 * PI - abs(delta))
            else (2 * PI - abs(delta)) * -1
        } else {
            delta
        }
    }

    /**
     * Rotation logic for Up/Down/Left/Right
     */
    private fun parseRotationToward(toward: ViewPoint, ratio: Double): Vector2 {
        // Stays (0, 0) when startPoint is null or the direction matches no branch.
        var rotation = Vector2()

        // The start comes from the startPoint field, while toward is the target already wrapped by
        // parsedTowardPoint.
        startPoint?.let {from ->

            when (from.animationData.direction) {
                // y always moves upward; from 5.0 toward 1.0 it adds about 2.28 × ratio, and a
                // wrapped equal target adds 2π × ratio.
                AnimationDirection.DIRECTION_DOWN -> {
                    rotation.x = from.cameraAngle.rotation.x + deltaAlongShortestDistance(
                        from.cameraAngle.rotation.x,
                        toward.cameraAngle.rotation.x
                    ) * ratio
                    rotation.y = from.cameraAngle.rotation.y + ((if(toward.cameraAngle.rotation.y < from.cameraAngle.rotation.y) (toward.cameraAngle.rotation.y + (2 * kotlin.math.PI) - from.cameraAngle.rotation.y) else (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y)) * ratio).toDouble()
                }
                // y always moves downward, subtracting the wrapped gap when the target is above
                // the start.
                AnimationDirection.DIRECTION_UP -> {
                    rotation.x = from.cameraAngle.rotation.x + deltaAlongShortestDistance(
                        from.cameraAngle.rotation.x,
                        toward.cameraAngle.rotation.x
                    ) * ratio
                    rotation.y =
                        from.cameraAngle.rotation.y + ((if(toward.cameraAngle.rotation.y > from.cameraAngle.rotation.y) -(from.cameraAngle.rotation.y + (2 * kotlin.math.PI) - toward.cameraAngle.rotation.y) else (toward.cameraAngle.rotation.y - from.cameraAngle.rotation.y)) * ratio).toDouble()
                }
                // x always moves downward, mirroring UP on the other axis.
                AnimationDirection.DIRECTION_LEFT -> {
                    rotation = Vector2()
                    rotation.x = from.cameraAngle.rotation.x + (if(toward.cameraAngle.rotation.x > from.cameraAngle.rotation.x) -(from.cameraAngle.rotation.x + (2 * kotlin.math.PI) - toward.cameraAngle.rotation.x) else (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x)) * ratio
                    rotation.y = from.cameraAngle.rotation.y + deltaAlongShortestDistance(
                        from.cameraAngle.rotation.y,
                        toward.cameraAngle.rotation.y
                    ) * ratio
                }
                // x always moves upward, mirroring DOWN on the other axis.
                AnimationDirection.DIRECTION_RIGHT -> {
                    rotation.x =
                        from.cameraAngle.rotation.x + ((if(toward.cameraAngle.rotation.x < from.cameraAngle.rotation.x) (toward.cameraAngle.rotation.x + (2 * kotlin.math.PI) - from.cameraAngle.rotation.x) else (toward.cameraAngle.rotation.x - from.cameraAngle.rotation.x)) * ratio).toDouble()
                    rotation.y = from.cameraAngle.rotation.y + deltaAlongShortestDistance(
                        from.cameraAngle.rotation.y,
                        toward.cameraAngle.rotation.y
                    ) * ratio
                }
                // Both axes blend along their shortest turns.
                AnimationDirection.DIRECTION_SHORT -> {
                    rotation.x = from.cameraAngle.rotation.x + deltaAlongShortestDistance(
                        from.cameraAngle.rotation.x,
                        toward.cameraAngle.rotation.x
                    ) * ratio
                    rotation.y = from.cameraAngle.rotation.y + deltaAlongShortestDistance(
                        from.cameraAngle.rotation.y,
                        toward.cameraAngle.rotation.y
                    ) * ratio
                }
                // x blends the long way, y the short way, matching the length computed for LONG.
                AnimationDirection.DIRECTION_LONG -> {
                    rotation.x = from.cameraAngle.rotation.x + deltaAlongLongestDistance(
                        from.cameraAngle.rotation.x,
                        toward.cameraAngle.rotation.x
                    ) * ratio
                    rotation.y = from.cameraAngle.rotation.y + deltaAlongShortestDistance(
                        from.cameraAngle.rotation.y,
                        toward.cameraAngle.rotation.y
                    ) * ratio
                }
                else -> {}
            }
        }

        // Update negative rotation
        if(rotation.x < 0) {
            // Only one 2π is added to a negative value; values at or above 2π, such as the end of
            // a DOWN full turn, pass through unchanged.
            rotation.x += (2 * kotlin.math.PI)
        }

        if(rotation.y < 0) {
            rotation.y += (2 * kotlin.math.PI)
        }

        return rotation
    }

    /**
     * Get tween period with start value
     */
    private fun getPeriodWithStartValue(
        duration: Double
    ): TweenPeriod {
        // Reads the shared tween clock so the period starts now; the last two arguments are zero,
        // and processAnimation sets the delay afterwards.
        val timeOffset = Tween.newInstance().timeOffset
        return TweenPeriod(
            TWEEN_START_RATIO.toDouble(),
            TWEEN_END_RATIO.toDouble(),
            duration,
            timeOffset,
            0.0,
            0.0
        )
    }

    private fun normalize0To2Pi(angle: Double): Double {
        var calculatedAngle = angle
        // Shifts by 2π until the value lies in [0, 2π); -7.0 becomes -0.72 and then 5.57.
        while (!(0 <= calculatedAngle && calculatedAngle < 2 * PI)) {
            if (0 > calculatedAngle) calculatedAngle += (2 * PI)
            else if (calculatedAngle >= 2 * PI) calculatedAngle -= 2 * PI
        }
        return calculatedAngle
    }

    /**
     * Called once per animate call with the start point.
     */
    interface OnViewPointPrepareListener {
        fun onPrepare(point: ViewPoint)
    }
    /**
     * Called on every tween tick with the blended point.
     */
    interface OnViewPointUpdateListener {
        fun onUpdate(point: ViewPoint)
    }
    /**
     * Called at the end of each segment except the last.
     */
    interface OnViewPointRelayListener {
        fun onRelay(player: ViewPointPlayer)
    }
    /**
     * Called once the last point is reached.
     */
    interface OnViewPointCompletionListener {
        fun onCompletion()
    }

    companion object {
        /**
         * Delay used for the segment started by animate when withDelay is set.
         */
        const val DISPLAY_DELAY_TIME_ANIMATION = 1.5
        private const val DISPLAY_TIME_THUMBNAIL = 1.5
        private const val DURATION_FACTOR_DEFAULT = 1.0
        /**
         * Applied to the angle-of-view change for directions other than SHORT and LONG.
         */
        private const val AOV_DELTA_FACTOR = 0.1f
        /**
         * Smaller factor, so AOV changes weigh less on SHORT and LONG segments.
         */
        private const val AOV_DELTA_FACTOR_FOR_CUSTOM = 0.035f
        /**
         * Divisor that turns the factor passed to updateDuration into durationFactor.
         */
        private const val ANIMATION_DURATION_FACTOR_RATIO = 1.25

        /**
         * Start and end of the tweened value, so it reads directly as a 0 to 1 ratio in onUpdate.
         */
        private const val TWEEN_START_RATIO = 0f
        private const val TWEEN_END_RATIO = 1f
    }
}
