/*
 * Covers the countdown timer end to end. It is set through the HMS picker dialog and rings the
 * bell at zero. MainActivity hands a running countdown to TimeBombService when stopped, and the
 * service shows a foreground notification that cancels the countdown when tapped. After the
 * service is destroyed, WakefulRestartReceiver restarts it. Idling the main looper drives both the
 * countdown and the service, so idled milliseconds stand for elapsed time. The service is built
 * with the intent MainActivity or the receiver sent, and results are read from the shadow
 * application's next started activity or service.
 */
package com.prirelor.digitalschoolbell

import android.app.Notification
import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.codetroopers.betterpickers.hmspicker.HmsPicker
import com.prirelor.digitalschoolbell.audio.AudioPlayer
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

/** The timer, its hand-over to TimeBombService, the cancel and the restart. */
@RunWith(RobolectricTestRunner::class)
class TimerTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun addSounds() = AppHost.addSounds()

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun playing() = AudioPlayer.mMediaPlayer!!.isPlaying

    /**
     * Clicking the timer text opens the picker fragment tagged hms_dialog. The idle commits that
     * fragment, so findFragmentByTag can find it. The time is set as 0 h, 0 min and the given
     * seconds.
     */
    private fun setTimer(activity: MainActivity, seconds: Int) {
        activity.viewTimer.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.findFragmentByTag("hms_dialog") as DialogFragment
        picker.requireView().findViewById<HmsPicker>(R.id.hms_picker)!!.setTime(0, 0, seconds)
        picker.requireView().findViewById<Button>(R.id.done_button)!!.performClick()
    }

    /**
     * create, then one start command with flags 0 and start id 1, as the system would deliver it.
     */
    private fun startService(intent: Intent) =
        Robolectric.buildService(TimeBombService::class.java, intent).create().startCommand(0, 1)

    /**
     * A missing title becomes the text "null", so the assertion reports it rather than throwing.
     */
    private fun title(notification: Notification) = notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    @Test
    fun pickerSetStartsTheCountdownThatRingsAtZero() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        setTimer(activity, 2)
        // After 500 ms of a 2 s timer about 1.5 s remain, so the text reads 00:00:01 plus
        // milliseconds, and no bell has rung yet.
        idleFor(500)
        assertTrue(activity.viewTimer.text.matches(Regex("00:00:01:\\d{3}")))
        assertFalse(playing())

        // 2100 ms in all passes zero, so the bell rings and power shows power_on.
        idleFor(1600)
        assertTrue(playing())
        assertEquals(R.drawable.power_on, shadowOf(activity.power.drawable).createdFromResId)
    }

    @Test
    fun leavingWithARunningTimerHandsItToTheServiceWhichRingsTheBell() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        setTimer(controller.get(), 5)
        idleFor(1000)
        // Pausing and stopping with about 4 s left must start the service. Timing slack allows
        // 3000 to 4000 ms.
        controller.pause().stop()
        val handed = shadowOf(app).nextStartedService
        val millis = handed.getLongExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 0)
        assertTrue(millis in 3000..4000)

        val service = startService(handed).get()
        // The title shows whole seconds: 3900 ms gives "Fires in 00:00:03".
        assertEquals("Fires in 00:00:0${millis / 1000}", title(shadowOf(service).lastForegroundNotification))
        // The extra 200 ms covers the last tick. At zero the service must stop itself and start an
        // activity with ACTION_TIME_BOMB.
        idleFor(millis + 200)
        assertTrue(shadowOf(service).isStoppedBySelf)
        val fire = shadowOf(app).nextStartedActivity
        assertEquals(TimeBombService.ACTION_TIME_BOMB, fire.action)

        // A MainActivity built with that intent must ring within 200 ms.
        Robolectric.buildActivity(MainActivity::class.java, fire).setup()
        idleFor(200)
        assertTrue(playing())
    }

    @Test
    fun leavingAfterTheTimerWasStoppedStartsNoService() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        setTimer(controller.get(), 5)
        // The first click rings, the second stops everything including the countdown, so stopping
        // the activity hands nothing over.
        controller.get().power.performClick()
        controller.get().power.performClick()
        controller.pause().stop()
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun tappingTheNotificationCancelsTheCountdownWithoutBell() {
        val controller = startService(Intent().putExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 2000L))
        // Sending the notification's contentIntent must make the service stop itself and release
        // its wake lock. The later destroy must then neither restart it nor ring after 3 s.
        shadowOf(controller.get()).lastForegroundNotification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        controller.destroy()
        idleFor(3000)
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun destroyedServiceIsRestartedWithTheRemainingTimeAndCompletesTheWakefulIntent() {
        val controller = startService(Intent().putExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 5000L))
        idleFor(1000)
        // Destroying the service mid-count sends the restart broadcast. The idle delivers it to
        // WakefulRestartReceiver, which starts the service with the remaining time and the wakeful
        // flag.
        controller.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        val restart = shadowOf(app).nextStartedService
        assertEquals(TimeBombService::class.java.name, restart.component!!.className)
        assertTrue(restart.getBooleanExtra(TimeBombService.EXTRAS_FROM_WAKEFUL_RECEIVER, false))
        val millis = restart.getLongExtra(TimeBombService.EXTRAS_MILLIS_IN_FUTURE, 0)
        assertTrue(millis in 3000..4000)
        // The receiver's wake lock must stay held until the restarted service completes the
        // wakeful intent.
        val receiverLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(receiverLock.isHeld)

        // The restarted service must count down the remaining time, fire, stop itself and release
        // the receiver's lock.
        val service = startService(restart).get()
        idleFor(millis + 200)
        assertEquals(TimeBombService.ACTION_TIME_BOMB, shadowOf(app).nextStartedActivity.action)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(receiverLock.isHeld)
    }
}
