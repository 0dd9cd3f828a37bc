/*
 * Checks the launch path and MainActivity's first screen under Robolectric. The launcher intent
 * from the manifest starts SplashActivity, which starts MainActivity after a delay and finishes.
 * MainActivity shows its controls and asks for storage only when it is not granted. The timer's
 * text view carries a left drawable sized from its layout.
 */
package com.prirelor.digitalschoolbell

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.os.Looper
import android.view.ViewGroup
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The launch, the main screen and the timer's icon. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test builds MainActivity, which needs the raw sounds known to the media player.
     */
    @Before
    fun addSounds() = AppHost.addSounds()

    @Test
    fun launcherShowsTheSplashThenOpensMainActivity() {
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // A single child under content means the splash set one layout.
        assertEquals(1, splash.findViewById<ViewGroup>(android.R.id.content)!!.childCount)
        // At 2900 ms the splash's delay has not run out. Another 200 ms, for 3100 ms in all, must
        // start MainActivity, so the delay lies after 2900 ms and by 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertNull(shadowOf(app).nextStartedActivity)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun mainScreenShowsItsViewsAndAsksForStorageOnlyWhenNotGranted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNotNull(activity.supportActionBar)
        assertNotNull(activity.viewToolbar.menu.findItem(R.id.menu_privacy_policy))
        for (view in listOf(activity.viewVolumeBar, activity.viewSoundSpinner, activity.viewVibrationsSwitch,
                activity.power, activity.viewBell, activity.viewTimer)) {
            assertTrue(view.isShown)
        }
        // The spinner is expected to list seven bells.
        assertEquals(7, activity.viewSoundSpinner.adapter.count)
        // Nothing is granted yet, so both storage permissions must be requested together, in this
        // order.
        assertArrayEquals(arrayOf(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE),
                shadowOf(activity).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        // A second activity built after granting must make no request at all.
        val granted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(granted).lastRequestedPermission)
    }

    @Test
    fun timerTextCarriesTheClockFromItsLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val left = activity.viewTimer.compoundDrawables[0]
        assertNotNull(left)
        // The drawable should be 24 dp wide in pixels. At a density of 2 that is 48 px.
        assertEquals((24 * activity.resources.displayMetrics.density).toInt(), left.intrinsicWidth)
    }
}
