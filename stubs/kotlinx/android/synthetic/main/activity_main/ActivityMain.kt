// Stand-in for the view accessors that the Kotlin Android Extensions plugin generates from
// layout/activity_main.xml; that plugin doesn't run in this Maven build.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import com.prirelor.digitalschoolbell.R
import com.prirelor.digitalschoolbell.custom.DrawableTextView

val Activity.viewToolbar: Toolbar get() = findViewById<Toolbar>(R.id.viewToolbar)!!
val Activity.viewVolumeBar: SeekBar get() = findViewById<SeekBar>(R.id.viewVolumeBar)!!
val Activity.viewSoundSpinner: Spinner get() = findViewById<Spinner>(R.id.viewSoundSpinner)!!
val Activity.viewVibrationsSwitch: Switch get() = findViewById<Switch>(R.id.viewVibrationsSwitch)!!
val Activity.power: ImageView get() = findViewById<ImageView>(R.id.power)!!
val Activity.viewBell: ImageView get() = findViewById<ImageView>(R.id.viewBell)!!
val Activity.viewTimer: DrawableTextView get() = findViewById<DrawableTextView>(R.id.viewTimer)!!
