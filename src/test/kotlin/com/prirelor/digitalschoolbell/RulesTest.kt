/*
 * Tests the helpers the screens rest on, each against a plain Activity rather than MainActivity.
 * AudioHelper must clamp its volume steps at the stream's bounds. Bells must find a bell by name
 * or by position. AudioPlayer must stop and replay with vibration off. CountDown's cancel must
 * keep the remaining time, and the toHHMMSS formats must behave at their edges.
 */
package com.prirelor.digitalschoolbell

import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import com.prirelor.digitalschoolbell.audio.AudioHelper
import com.prirelor.digitalschoolbell.audio.AudioPlayer
import com.prirelor.digitalschoolbell.domain.Bells
import com.prirelor.digitalschoolbell.utils.CountDown
import com.prirelor.digitalschoolbell.utils.toHHMMSS
import com.prirelor.digitalschoolbell.utils.toHHMMSSmmm
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules the screens rest on: volume steps, bells, the player, the countdown and the time formats. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * A plain Activity gives a context and system services without MainActivity's own setup.
     */
    private val activity = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()

    @Test
    fun volumeStepsStopAtTheBounds() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        // Four steps make a step of max / 4. With a maximum of 15 the step is 3.
        val helper = AudioHelper(activity, AudioManager.STREAM_MUSIC, 4)
        val max = helper.maxVolumeLevel
        val step = max / 4
        // From max - 1, one step up is clamped to max and still reports a change. A second step up
        // changes nothing and returns false. Stepping down from max lowers the volume by a whole
        // step: 15 goes to 12.
        helper.setVolumeLevel(max - 1)
        assertTrue(helper.volumeUp())
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertFalse(helper.volumeUp())
        assertTrue(helper.volumeDown())
        assertEquals(max - step, helper.volumeLevel)

        // From 1, a step down is clamped to 0. At 0 neither volumeDown nor mute changes anything,
        // so both return false.
        helper.setVolumeLevel(1)
        assertTrue(helper.volumeDown())
        assertEquals(0, helper.volumeLevel)
        assertFalse(helper.volumeDown())
        assertFalse(helper.mute())
    }

    @Test
    fun bellsAreFoundByNameAndPosition() {
        val bells = Bells()
        // Positions are zero-based: "School Bell 3" is at 2, and position 6 is "School Bell 7".
        bells.setCurrentBell("School Bell 3")
        assertEquals(2, bells.getCurrentBellPosition())
        assertEquals(R.raw.school_3_cut, bells.currentBellSoundId)
        bells.setCurrentBell(6)
        assertEquals("School Bell 7", bells.currentBellName)
        assertEquals(R.raw.schoolbell4, bells.currentBellSoundId)

        // An unknown name gives position -1 and keeps the sound of the previous bell.
        bells.setCurrentBell("No such bell")
        assertEquals(-1, bells.getCurrentBellPosition())
        assertEquals(R.raw.schoolbell4, bells.currentBellSoundId)
    }

    @Test
    fun stoppedPlayerPlaysAgainWithoutVibratingWhenOff() {
        // Needed because the player prepares a raw sound.
        AppHost.addSounds()
        val player = AudioPlayer(activity)
        val vibrator = shadowOf(activity.getSystemService(Vibrator::class.java))
        player.prepare(R.raw.schoolbell2)
        player.play()
        assertTrue(player.isPlaying())
        assertTrue(vibrator.isVibrating)
        player.stop()
        assertFalse(player.isPlaying())
        assertFalse(vibrator.isVibrating)

        // play after stop must work without a new prepare and reuse the same source. With
        // vibrations off, no vibration starts.
        player.setVibrations(false)
        player.play()
        assertTrue(player.isPlaying())
        assertEquals(R.raw.schoolbell2, shadowOf(AudioPlayer.mMediaPlayer).sourceResId)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun cancelledCountdownKeepsItsRemainingTimeAndNeverFinishes() {
        var finished = 0
        val ticks = mutableListOf<Long>()
        // A countdown of 1000 ms with a tick every 100 ms. After 450 ms of idling, about 500 to
        // 600 ms remain, and remainingTime equals the last value passed to the tick callback.
        val cancelled = CountDown(1000, 100)
        cancelled.startCountdown({ ticks.add(it) }, { finished++ })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450))
        assertTrue(cancelled.isRunning)
        assertEquals(ticks.last(), cancelled.remainingTime)
        assertTrue(cancelled.remainingTime in 500..600)
        cancelled.cancelCountdown()
        assertFalse(cancelled.isRunning)

        // This 300 ms countdown finishes within the 2 s idle. finished == 1 shows that the
        // cancelled countdown never ran its finish callback, and its remaining time stays frozen.
        val completed = CountDown(300, 100)
        completed.startCountdown({}, { finished++ })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, finished)
        assertFalse(completed.isRunning)
        assertTrue(cancelled.remainingTime in 500..600)
    }

    @Test
    fun timeFormatsDropNothingButMillisecondsAndDoNotWrapHours() {
        // 3723456 ms is 1 h, 2 min, 3 s and 456 ms.
        assertEquals("01:02:03:456", 3723456L.toHHMMSSmmm())
        // The 999 ms are dropped, not rounded up to 04.
        assertEquals("01:02:03", 3723999L.toHHMMSS())
        // 90000000 ms is 25 h. The hour field keeps counting instead of wrapping to 01.
        assertEquals("25:00:00:000", 90000000L.toHHMMSSmmm())
        assertEquals("25:00:00", 90000000L.toHHMMSS())
    }
}
