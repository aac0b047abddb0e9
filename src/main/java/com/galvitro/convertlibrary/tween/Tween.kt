/*
 * Runs one shared tween clock: a java.util.Timer calls update every 16 ms, and each call advances
 * a simulated offset by 1/60 s instead of reading wall time. Once the offset passes an operation's
 * start plus delay, operations not using a built animation get their period's tweenedValue eased
 * with the operation's own TimingFunction or the default one, and their update selector and
 * listener are told. Finished or invalid operations are collected during that pass and only
 * afterwards completed, removed and sent onInvalidation. pause freezes the offset while ticks
 * continue; stop cancels the timer and rewinds to zero, after which start must schedule a new one.
 */
package com.galvitro.convertlibrary.tween

import com.galvitro.convertlibrary.tween.values.TimingFunction

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Tweenアニメーションの更新を管理するクラス
 */
class Tween : TweenOperation.OnTweenedValueChangeListener {
    interface OnUpdateListener {
        /**
         * 更新時に呼ばれる
         *
         * @param period 更新されたTweenPeriod
         */
        fun onUpdate(period: TweenPeriod)
    }

    interface OnCompleteListener {
        /**
         * 終了処理
         *
         * @param period 終了したTweenPeriod
         */
        fun onComplete(period: TweenPeriod)
    }

    /**
     * Copy-on-write, so update's loop walks a snapshot and is not disturbed by additions from
     * another thread or by removals during expiry.
     */
    private val tweenOperationList: MutableList<TweenOperation>
    /**
     * Filled during the first loop of update and cleared at its end, so it is empty between ticks.
     */
    private val expiredTweenOperationList: MutableList<TweenOperation>

    private var timer: Timer

    private var defaultTimingFunction: TimingFunction? = null

    private var isPause = false

    private var _timeOffset: Double = 0.0
    val timeOffset: Double
        get() { return _timeOffset }

    /**
     * A cancelled Timer cannot be scheduled again, so start builds a new one; the reset offset
     * means periods are measured from zero again.
     */
    fun stop() {
        timer.cancel()
        _timeOffset = 0.0
        isPause = false
    }

    fun update(): Double {
        if (isPause) {
            return _timeOffset
        }

        // Each tick adds one sixtieth of a second whatever time really passed, so the offset
        // counts ticks, not real time.
        _timeOffset += TWEEN_FRAME_RATE

        for (operation in tweenOperationList) {
            val period = operation.period

            if (_timeOffset > period.startOffset + period.delay) {
                // TimingFunctionを変更するかチェック
                val timingFunction = if (operation.timingFunction != null) operation.timingFunction else defaultTimingFunction

                if (operation.isInvalid) {
                    expiredTweenOperationList.add(operation)
                } else {
                    // If neither the operation nor the default supplies a timing function, a valid
                    // operation is skipped every tick and never expires.
                    if (timingFunction != null) {
                        if (!operation.canUseBuiltAnimation()) {
                            // 期間終了前なら処理を実行
                            if (_timeOffset <= period.startOffset + period.delay + period.duration) {
                                // Example: startOffset 1.0, delay 0.5, duration 2.0 is active
                                // above 1.5; at offset 2.0 the function gets elapsed 0.5, the
                                // start value, the change endValue minus startValue, and 2.0; past
                                // 3.5 the value snaps to endValue and the operation expires.
                                period.tweenedValue = timingFunction.run(_timeOffset - period.startOffset - period.delay,
                                        period.startValue, period.endValue - period.startValue, period.duration)
                            } else {
                                // 期間終了後
                                period.tweenedValue = period.endValue
                                expiredTweenOperationList.add(operation)
                            }

                            // 更新処理
                            operation.updateSelector.onUpdate(period)
                            operation.onUpdateListener?.onUpdate(period)
                        } else {
                            // Built animations are not eased here and get no update callbacks;
                            // they only expire once their whole period has passed.
                            if (operation.canUseBuiltAnimation() &&
                                    _timeOffset > period.startOffset + period.delay + period.duration
                            ) {
                                expiredTweenOperationList.add(operation)
                            }
                        }
                    }
                }
            }
        }

        for (operation in expiredTweenOperationList) {
            val period = operation.period

            // 最後の更新
            val selector = operation.completeSelector
            // Invalid operations skip both completion callbacks but are still removed and still
            // receive onInvalidation.
            if (!operation.isInvalid) {
                selector.onComplete(period)
            }
            operation.onCompleteListener?.let {
                if (!operation.isInvalid) {
                    operation.onCompleteListener?.onComplete(period)
                }
            }
            for (tween in tweenOperationList.toList()) {
                if (operation == tween) {
                    tweenOperationList.remove(operation)
                }
            }

            // 無効化処理
            operation.invalidationListener?.onInvalidation()
        }
        expiredTweenOperationList.clear()
        return _timeOffset
    }

    /**
     * TweenOperation要素を追加する
     *
     * @param operation TweenOperation
     * @return 追加したTweenOperation
     */
    fun addTweenOperation(operation: TweenOperation): TweenOperation {
        tweenOperationList.add(operation)
        return operation
    }

    /**
     * Starts the clock again after stop: a new timer ticking every WAIT_TIME (an export stops the
     * clock while it steps update itself, then starts it again).
     */
    fun start() {
        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                update()
            }
        }, 0, WAIT_TIME)
    }

    /**
     * 更新を一時停止する
     */
    fun pause() {
        isPause = true
    }

    /**
     * 更新を再開する
     */
    fun resume() {
        isPause = false
    }

    override fun onChange(operation: TweenOperation, value: Double) {}

    companion object {
        /** 60FPSで更新を行う  */
        private const val TWEEN_FRAME_RATE = 1.0 / 60
        private val WAIT_TIME = TimeUnit.MILLISECONDS.toMillis(16L)

        private var instance: Tween? = null

        fun newInstance(): Tween {
            if (instance == null) {
                instance = Tween()
                return instance as Tween
            }
            return instance as Tween
        }
    }

    init {
        tweenOperationList = CopyOnWriteArrayList()
        expiredTweenOperationList = ArrayList()

        timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                update()
            }
        }, 0, WAIT_TIME)
    }
}
