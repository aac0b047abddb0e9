package com.galvitro.convertlibrary.tween

import com.galvitro.convertlibrary.tween.values.TimingFunction

/**
 * One running tween: its period, the object it animates, the listeners Tween calls on each update
 * and at the end, and its easing (null: the Tween's default). An invalidated operation is dropped
 * at the next update without completing; invalidationListener hears when it is gone.
 */
class TweenOperation(
    val period: TweenPeriod,
    val target: Any,
    val updateSelector: Tween.OnUpdateListener,
    val completeSelector: Tween.OnCompleteListener,
    val timingFunction: TimingFunction?
) {
    interface OnInvalidationListener {
        fun onInvalidation()
    }

    interface OnTweenedValueChangeListener {
        fun onChange(operation: TweenOperation, value: Double)
    }

    var onUpdateListener: Tween.OnUpdateListener? = null
    var onCompleteListener: Tween.OnCompleteListener? = null

    /** Setting a listener invalidates the operation; it is removed at the next update. */
    var invalidationListener: OnInvalidationListener? = null
        set(value) {
            field = value
            isInvalid = true
        }

    var isInvalid = false
        private set

    /** True when a platform animator plays the period instead of the Tween clock. */
    fun canUseBuiltAnimation(): Boolean = false
}
