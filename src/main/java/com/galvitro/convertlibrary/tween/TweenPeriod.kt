package com.galvitro.convertlibrary.tween

/**
 * One tween's span on the Tween clock (seconds): it runs from startOffset + delay for duration,
 * moving tweenedValue from startValue to endValue.
 */
class TweenPeriod(
    var startValue: Double,
    var endValue: Double,
    var duration: Double,
    var startOffset: Double,
    var delay: Double,
    var tweenedValue: Double
) {
    fun addStartOffset(offset: Double) {
        startOffset += offset
    }

    override fun toString(): String {
        return "TweenPeriod(start=$startValue, end=$endValue, duration=$duration, " +
                "startOffset=$startOffset, delay=$delay, value=$tweenedValue)"
    }
}
