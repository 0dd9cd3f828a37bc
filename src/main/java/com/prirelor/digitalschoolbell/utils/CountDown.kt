/*
 * Wraps Android's CountDownTimer so callers pass tick and finish callbacks when starting and can
 * ask whether it is running. startCountdown stores the callbacks before start(), so the first tick
 * finds them; onFinish and cancelCountdown both clear isRunning.
 */
package com.prirelor.digitalschoolbell.utils

import android.os.CountDownTimer

class CountDown(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {

    var isRunning: Boolean = false
        private set

    var onTickListener: ((Long) -> Unit)? = null
    var onFinishListener: (() -> Unit)? = null
    /**
     * Updated only on ticks, so it stays 0 until the first tick arrives.
     */
    var remainingTime: Long = 0
        private set

    fun startCountdown(onTick: (Long) -> Unit, onFinish: () -> Unit) {
        isRunning = true
        onTickListener = onTick
        onFinishListener = onFinish
        start()
    }

    override fun onTick(millisUntilFinished: Long) {
        remainingTime = millisUntilFinished
        onTickListener?.invoke(millisUntilFinished)
    }

    override fun onFinish() {
        isRunning = false
        onFinishListener?.invoke()
    }

    fun cancelCountdown() {
        isRunning = false
        cancel()
    }
}
