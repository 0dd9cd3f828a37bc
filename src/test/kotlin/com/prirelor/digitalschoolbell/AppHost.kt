package com.prirelor.digitalschoolbell

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

/**
 * The start, not a test: it does the host's part that Android does on a device. It tells the
 * media player about the raw sounds, starts the launcher activity named in the manifest, lets the
 * splash run out, starts the activity the splash asked for, and saves a PNG of each screen under
 * target/screens. Run by the README's start command; surefire's test patterns leave it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {

    @Test
    fun start() {
        addSounds()
        val app = RuntimeEnvironment.getApplication()
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        screenshot(splash, "splash")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        screenshot(launch(shadowOf(app).nextStartedActivity), "main")
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()

    private fun screenshot(activity: Activity, name: String) {
        shadowOf(Looper.getMainLooper()).idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }

    companion object {
        /** A device decodes the raw sounds; Robolectric's media player only knows those it is told of. */
        fun addSounds() {
            val app = RuntimeEnvironment.getApplication()
            for (field in R.raw::class.java.fields) {
                val source = DataSource.toDataSource("android.resource://${app.packageName}/${field.getInt(null)}")
                ShadowMediaPlayer.addMediaInfo(source, ShadowMediaPlayer.MediaInfo(2000, 0))
            }
        }
    }
}
