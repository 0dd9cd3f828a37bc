/*
 * Runs a foreground countdown that, on reaching its end, brings MainActivity forward with
 * ACTION_TIME_BOMB. Each start request carries a delay in milliseconds; onStartCommand holds a
 * partial wake lock, replaces any running countdown and refreshes one notification on every tick.
 * Tapping the notification broadcasts ACTION_TIME_BOMB_CANCELLED, which the receiver registered in
 * onCreate turns into cancelling, releasing the lock and stopping. If destroyed mid-countdown, the
 * service broadcasts a restart request carrying the remaining time.
 */
package com.prirelor.digitalschoolbell

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.legacy.content.WakefulBroadcastReceiver

import com.prirelor.digitalschoolbell.utils.CountDown
import com.prirelor.digitalschoolbell.utils.toHHMMSS

class TimeBombService : Service() {

    private lateinit var notificationManager: NotificationManager
    private lateinit var timeBombCancelledReceiver: TimeBombCancelledReceiver
    private var mCountDownTimer: CountDown? = null
    /**
     * Set per start request; when true, the finish callback hands the intent back to
     * WakefulBroadcastReceiver so the wake lock it took for that intent is released.
     */
    private var fromWakefulReceiver: Boolean = false
    private lateinit var wakeLock: PowerManager.WakeLock

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    @SuppressLint("WrongConstant")
    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        timeBombCancelledReceiver = TimeBombCancelledReceiver()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The partial lock keeps the CPU running with the screen off; it has no timeout, and the
        // finish callback and the cancel receiver release it.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SchoolBell TimeBomb Lock")
        registerReceiver(timeBombCancelledReceiver, IntentFilter(ACTION_TIME_BOMB_CANCELLED))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A null intent carries no delay, so nothing is started.
        if (intent == null) {
            return Service.START_NOT_STICKY
        }

        if (!wakeLock.isHeld) {
            wakeLock.acquire()
        }
        // cancel any previous time bombs
        if (mCountDownTimer != null) {
            mCountDownTimer!!.cancelCountdown()
        }
        fromWakefulReceiver = intent.getBooleanExtra(EXTRAS_FROM_WAKEFUL_RECEIVER, false)
        // A missing extra gives 0, a countdown of zero milliseconds.
        val millisInFuture = intent.getLongExtra(EXTRAS_MILLIS_IN_FUTURE, 0)
        mCountDownTimer = CountDown(millisInFuture, 100)
        mCountDownTimer!!.startCountdown(
            {
                // Every tick posts under the same id, so the new title, the received milliseconds
                // formatted by toHHMMSS, replaces the old notification instead of stacking.
                notificationManager.notify(NOTIFICATION_ID, buildNotification(it))
            },
            {
                startActivity(buildStartingIntent())
                notificationManager.cancel(NOTIFICATION_ID)
                if (wakeLock.isHeld) {
                    wakeLock.release()
                }
                if (fromWakefulReceiver) {
                    WakefulBroadcastReceiver.completeWakefulIntent(intent)
                }
                stopSelf()
            }
        )
        // Uses the same id the ticks update, so the first title shows the full delay before any
        // tick.
        startForeground(NOTIFICATION_ID, buildNotification(millisInFuture))
        return Service.START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(timeBombCancelledReceiver)

        // ask for a restart with the remaining time if the countdown was still running
        if (mCountDownTimer!!.isRunning) {
            val intent = Intent("action_wakeful_restart")
            intent.putExtra(EXTRAS_MILLIS_IN_FUTURE, mCountDownTimer!!.remainingTime)
            sendBroadcast(intent)
        }
    }

    private fun buildNotification(millisInFuture: Long): Notification {
        return NotificationCompat.Builder(this)
            .setContentTitle("Fires in " + millisInFuture.toHHMMSS())
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentText("Click to cancel")
            .setContentIntent(buildCancellingIntent())
            .build()
    }

    /**
     * Request code 100 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
     * for the cancel broadcast.
     */
    @SuppressLint("WrongConstant")
    private fun buildCancellingIntent(): PendingIntent {
        val intent = Intent()
        intent.action = ACTION_TIME_BOMB_CANCELLED
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        return PendingIntent.getBroadcast(this, 100, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    @SuppressLint("WrongConstant")
    private fun buildStartingIntent(): Intent {
        val i = Intent(baseContext, MainActivity::class.java)
        i.action = ACTION_TIME_BOMB
        // NEW_TASK lets a service context start an activity; SINGLE_TOP reuses a MainActivity
        // already on top.
        i.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
        return i
    }

    /**
     * It is registered for the service's lifetime and stops the service without starting
     * MainActivity.
     */
    private inner class TimeBombCancelledReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            mCountDownTimer!!.cancelCountdown()
            if (wakeLock.isHeld) {
                wakeLock.release()
            }
            stopSelf()
        }
    }

    companion object {
        const val ACTION_TIME_BOMB = "action_time_bomb"
        const val ACTION_TIME_BOMB_CANCELLED = "action_time_bomb_cancelled"
        const val EXTRAS_MILLIS_IN_FUTURE = "millis_in_future"
        const val EXTRAS_FROM_WAKEFUL_RECEIVER = "from_wakeful"
        private const val NOTIFICATION_ID = 345

        fun startService(context: Context, millisInFuture: Long) {
            val i = Intent(context, TimeBombService::class.java)
            i.putExtra(EXTRAS_MILLIS_IN_FUTURE, millisInFuture)
            context.startService(i)
        }
    }
}
