package com.prirelor.digitalschoolbell

import android.content.Context
import android.content.Intent
import androidx.legacy.content.WakefulBroadcastReceiver

/**
 * Receives the action_wakeful_restart broadcast that TimeBombService.onDestroy sends while still
 * counting, and starts the service again with the remaining time, holding a wake lock until the
 * service completes the wakeful intent.
 */
class WakefulRestartReceiver : WakefulBroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val service = Intent(context, TimeBombService::class.java)
        service.putExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, intent.getLongExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 0))
        service.putExtra(TimeBombService.EXTRAS_FROM_WAKEFUL_RECEIVER, true)
        startWakefulService(context, service)
    }
}
