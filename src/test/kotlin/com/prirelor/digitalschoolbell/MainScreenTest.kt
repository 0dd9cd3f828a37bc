/*
 * Exercises MainActivity's controls under Robolectric: the power button, a long press on the bell,
 * the sound spinner, the vibration switch, and the volume bar and keys. Playback is observed
 * through AudioPlayer's class-level mMediaPlayer, vibration through the shadow Vibrator, and
 * images through the resource id each shadow drawable was created from. The settings tests rebuild
 * the activity to check that the chosen bell and the vibration switch survive a restart.
 */
package com.prirelor.digitalschoolbell

import android.media.AudioManager
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import android.view.MotionEvent
import com.prirelor.digitalschoolbell.audio.AudioPlayer
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The main screen as the app starts it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private lateinit var activity: MainActivity

    @Before
    fun start() {
        AppHost.addSounds()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * mMediaPlayer is read from the class rather than an instance, so it follows whatever player
     * was prepared last, even across rebuilt activities.
     */
    private fun playing() = AudioPlayer.mMediaPlayer!!.isPlaying

    /**
     * Comparing resource ids identifies the image without comparing bitmaps.
     */
    private fun powerImage() = shadowOf(activity.power.drawable).createdFromResId

    private fun vibrating() = shadowOf(activity.getSystemService(Vibrator::class.java)).isVibrating

    @Test
    fun powerButtonRingsAndAnimatesThenStopsAll() {
        // One click should start looping playback and vibration, run both bell animations and show
        // power_on.
        activity.power.performClick()
        assertTrue(playing())
        assertTrue(AudioPlayer.mMediaPlayer!!.isLooping)
        assertTrue(vibrating())
        assertSame(activity.bellScaleAnimation, activity.viewBell.animation)
        assertTrue(activity.bellFrameAnimation.isRunning)
        assertEquals(R.drawable.power_on, powerImage())

        // A second click must undo all of it and show power_off.
        activity.power.performClick()
        assertFalse(playing())
        assertFalse(vibrating())
        assertFalse(activity.bellFrameAnimation.isRunning)
        assertEquals(R.drawable.power_off, powerImage())
    }

    @Test
    fun holdingTheBellRingsUntilLifted() {
        activity.viewBell.performLongClick()
        assertTrue(playing())
        // Only the ACTION_UP is sent. Lifting the finger alone must stop the bell and reset the
        // power image.
        activity.viewBell.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertFalse(playing())
        assertEquals(R.drawable.power_off, powerImage())
    }

    @Test
    fun chosenBellIsSavedAndPlayedAtTheNextStart() {
        // Position 3 is expected to be schoolbell1. The idle delivers the spinner's selection
        // callback, which is posted rather than called at once.
        activity.viewSoundSpinner.setSelection(3)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.raw.schoolbell1, shadowOf(AudioPlayer.mMediaPlayer).sourceResId)

        // The rebuilt activity must restore position 3 and play the same sound on power.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(3, activity.viewSoundSpinner.selectedItemPosition)
        activity.power.performClick()
        assertEquals(R.raw.schoolbell1, shadowOf(AudioPlayer.mMediaPlayer).sourceResId)
        assertTrue(playing())
    }

    @Test
    fun vibrationFollowsTheSwitchAndItsSavedSetting() {
        // The unchecked switch is saved, so the next activity starts with it off and rings without
        // vibrating.
        activity.viewVibrationsSwitch.isChecked = false
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(activity.viewVibrationsSwitch.isChecked)
        activity.power.performClick()
        assertTrue(playing())
        assertFalse(vibrating())

        // Checking it while the bell plays must start vibration at once.
        activity.viewVibrationsSwitch.isChecked = true
        assertTrue(vibrating())
    }

    @Test
    fun volumeBarAndKeysSetTheMusicStream() {
        val audio = activity.getSystemService(AudioManager::class.java)!!
        // The keys move the volume in steps of an eighth of the maximum. With a maximum of 16 the
        // step is 2.
        val step = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 8
        val bar = activity.viewVolumeBar
        // The bar's listener is called directly with fromUser true. Progress 8 must set the music
        // stream to 8.
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 8, true)
        assertEquals(8, audio.getStreamVolume(AudioManager.STREAM_MUSIC))

        // Volume up adds one step, down returns to 8 and mute drops to 0. Each key must be
        // consumed, and the bar must follow the stream.
        for ((key, expected) in listOf(KeyEvent.KEYCODE_VOLUME_UP to 8 + step,
                KeyEvent.KEYCODE_VOLUME_DOWN to 8, KeyEvent.KEYCODE_VOLUME_MUTE to 0)) {
            assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key)))
            assertEquals(expected, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
            assertEquals(expected, bar.progress)
        }
    }
}
