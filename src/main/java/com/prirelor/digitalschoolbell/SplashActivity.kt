/*
 * Shows the splash layout, starts crash reporting and opens MainActivity after a three-second
 * timer, or earlier from onResume when the interstitial flag is set. startMainActivity is the
 * single exit and cancels the timer so MainActivity is not launched twice.
 */
package com.prirelor.digitalschoolbell

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer

import androidx.appcompat.app.AppCompatActivity

import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric

/*
Activity to be run with splash screen on launch.
 */
class SplashActivity : AppCompatActivity() {
    private var timer: CountDownTimer? = null
    private var finished = false
    private var interstitialOpened = false

    @SuppressLint("WrongConstant")
    private fun startMainActivity() {
        if (timer != null) {
            timer!!.cancel()
        }
        // Finishing removes the splash from the back stack, so pressing back from MainActivity
        // does not return here.
        startActivity(Intent(this, MainActivity::class.java))
        finish()
        finished = true
    }

    companion object {
        private const val SECONDS_TO_WAIT_FOR_AD = 3
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_splash)

        // loading screen timeout, so the splash screen does not wait forever.
        timer = object : CountDownTimer((SECONDS_TO_WAIT_FOR_AD * 1000).toLong(), 500) {
            // Ticks every 500 ms are ignored; only onFinish, after 3 × 1000 = 3000 ms, matters.
            override fun onTick(l: Long) {}

            override fun onFinish() {
                startMainActivity()
            }
        }
        timer!!.start()
    }

    override fun onResume() {
        super.onResume()
        if (interstitialOpened) {
            startMainActivity()
        }
    }
}
