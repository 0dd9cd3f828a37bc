/*
 * Runs a school bell screen: the user picks a bell sound from a spinner, rings it with the power
 * button or a long press on the bell, sets volume and vibration, or starts a countdown that rings
 * the bell when it finishes. The bell name and the vibration flag are kept in Preferences, sound
 * goes through AudioPlayer, and volume goes through AudioHelper. If the activity stops while a
 * countdown runs, the remaining time is handed to TimeBombService. Its ACTION_TIME_BOMB intent
 * later comes back through onNewIntent to ring the bell. A partial wake lock keeps the CPU awake
 * while that delayed ring is handled.
 */
package com.prirelor.digitalschoolbell

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.PowerManager.WakeLock
import android.provider.MediaStore
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.SeekBar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.codetroopers.betterpickers.hmspicker.HmsPickerBuilder
import com.quad.himsquad.myads.AdsClass
import com.prirelor.digitalschoolbell.audio.AudioHelper
import com.prirelor.digitalschoolbell.audio.AudioPlayer
import com.prirelor.digitalschoolbell.custom.RateDialog
import com.prirelor.digitalschoolbell.domain.Bells
import com.prirelor.digitalschoolbell.utils.CountDown
import com.prirelor.digitalschoolbell.utils.animateProgress
import com.prirelor.digitalschoolbell.utils.toHHMMSSmmm
import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AdsClass() {

	@SuppressLint("InvalidWakeLockTag")
	override fun onCreate(savedInstanceState: Bundle?) {



		full_screen_ad_flag = false
		setContentView(R.layout.activity_main)



		super.onCreate(savedInstanceState)


		// Both storage permissions must be granted; if either is missing, both are requested
		// again.
		if (!checkPermission()) {
			requestPermission()
		}


		setSupportActionBar(viewToolbar)
		// These flags let a ring started by TimeBombService show over the lock screen and wake the
		// display, and they keep the screen on while this activity is visible.
		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
		window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

		bells = Bells()
		// The saved bell must be restored before the player is prepared with its sound id and
		// before prepareUI reads the bell names and position.
		bells.setCurrentBell(preferences.bellName)

		audioHelper.controlStream()

		// When the player calls back, the visual ringing ends and any wake lock taken for a
		// time-bomb ring is dropped.
		audioPlayer.setListener {
			stopBellAnimations()
			if (wakeLock.isHeld) wakeLock.release()
		}

		audioPlayer.prepare(bells.currentBellSoundId)
		audioPlayer.setVibrations(preferences.vibrate)

		// keeps the CPU running while the bell is handled
		wakeLock = (getSystemService(Context.POWER_SERVICE) as PowerManager).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SchoolBell MainActivity Lock")

		prepareUI()
		prepareAnimations()
		RateDialog(this).show()

		// This runs last because it uses wakeLock, bells and audioPlayer, which are all set up
		// above; a launch by the time-bomb intent rings the bell straight away.
		handleNewIntent(intent)
	}

	override fun onResume() {
		super.onResume()
	}

	override fun onPause() {
		super.onPause()

		// Leaving the foreground silences any ring and stills the bell.
		audioPlayer.stop()
		stopBellAnimations()



	}

	override fun onStop() {
		super.onStop()
		// if activity is stopped (home button) we need to set up a time bomb if timer is running
		countDown?.takeIf { it.isRunning }?.let {
			viewTimer.text = "00:00:00.000"
			TimeBombService.startService(this, it.remainingTime)
			it.cancel()
		}
		// Clearing the field stops handleNewIntent's running check and stopTimer from seeing a
		// stale countdown.
		countDown = null
		if (wakeLock.isHeld)
			wakeLock.release()

	}

	override fun onDestroy() {
		super.onDestroy()

		audioPlayer.release()
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		handleNewIntent(intent)
	}

	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		when (keyCode) {
			// Each volume key changes the level through AudioHelper and animates the seek bar to
			// the new value; returning true consumes the key so the default handling does not also
			// run.
			KeyEvent.KEYCODE_VOLUME_MUTE -> audioHelper.mute().apply { viewVolumeBar.animateProgress(audioHelper.volumeLevel) }
			KeyEvent.KEYCODE_VOLUME_UP -> audioHelper.volumeUp().apply { viewVolumeBar.animateProgress(audioHelper.volumeLevel) }
			KeyEvent.KEYCODE_VOLUME_DOWN -> audioHelper.volumeDown().apply { viewVolumeBar.animateProgress(audioHelper.volumeLevel) }
			else -> return super.onKeyDown(keyCode, event)
		}
		return true
	}

	override fun onCreateOptionsMenu(menu: Menu?): Boolean {
		// Inflate the menu; this adds items to the action bar if it is present.
		menuInflater.inflate(R.menu.main_menu, menu)
		return true
	}

	// Every item returns true, whether or not it is the privacy policy item.
	override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {

		R.id.menu_privacy_policy -> {
			startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_url))))
			true
		}
		else -> {
			true
		}
	}

	private fun handleNewIntent(intent: Intent) {
		if (intent.action != null && intent.action == TimeBombService.ACTION_TIME_BOMB) {

			// handle time bomb intent
			if (!wakeLock.isHeld)
				wakeLock.acquire()

			// The ring is skipped when sound is already playing or a local countdown is still
			// running, since that countdown rings by itself.
			if (!audioPlayer.isPlaying() && countDown?.isRunning != true) { 	// there is a chance that audio was already playing (before app was stopped)
				// we don't want to start playing again if it's the case


				// give it some time to warm up
				Handler(Looper.getMainLooper()).postDelayed({
					// After the 100 ms delay on the main looper, the sound is prepared again,
					// played, and the wake lock is released as soon as playback starts.
					audioPlayer.prepare(bells.currentBellSoundId)
					audioPlayer.play()
					startBellAnimations()
					if (wakeLock.isHeld)
						wakeLock.release()
				}, 100)
			}
		}
	}

	private fun prepareUI() {

		viewVolumeBar.max = audioHelper.maxVolumeLevel
		viewVolumeBar.animateProgress(audioHelper.volumeLevel)
		viewVolumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
			override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
				// Only drags by the user change the volume; animateProgress also triggers
				// onProgressChanged, with fromUser false, and must not feed back into AudioHelper.
				if (fromUser)
					audioHelper.setVolumeLevel(progress)
			}

			override fun onStartTrackingTouch(seekBar: SeekBar) {}

			override fun onStopTrackingTouch(seekBar: SeekBar) {}
		})

		val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, bells.getBellNames())
		viewSoundSpinner.adapter = adapter
		viewSoundSpinner.setSelection(bells.getCurrentBellPosition())
		viewSoundSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
			override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
				// check if selection has changed
				if (bells.currentBellName != bells.getBellName(position)) {
					bells.setCurrentBell(position) // set current bell
					preferences.bellName = bells.currentBellName // save current bell name in SharedPreferences
					// Switching bells stops any ring and resets the power icon to off.
					power.setImageDrawable(resources.getDrawable(R.drawable.power_off))
					audioPlayer.stop()
					audioPlayer.prepare(bells.currentBellSoundId) // prepare current bell
					stopBellAnimations()
				}
			}

			override fun onNothingSelected(parent: AdapterView<*>?) {}
		}

		viewVibrationsSwitch.isChecked = preferences.vibrate
		viewVibrationsSwitch.setOnCheckedChangeListener { _, isChecked ->
			audioPlayer.setVibrations(isChecked)
			preferences.vibrate = isChecked
		}

		power.setOnClickListener {
			// The toggle follows the player's state, not the icon shown.
			if (audioPlayer.isPlaying()) {
				stopBellAnimations()
				power.setImageDrawable(resources.getDrawable(R.drawable.power_off))
				audioPlayer.stop()
			} else {
				// Cancelling the countdown before a manual ring keeps it from ringing again when
				// it would have finished.
				stopTimer()
				startBellAnimations()
				power.setImageDrawable(resources.getDrawable(R.drawable.power_on))
				audioPlayer.play()
			}
		}

		viewBell.setOnLongClickListener {

			stopTimer()
			startBellAnimations()
			audioPlayer.play()
			power.setImageDrawable(resources.getDrawable(R.drawable.power_on))
			Log.e("On_bell", "Onnnnn")
			true
		}

		// Lifting the finger ends a ring started by a long press. Returning false leaves the event
		// unconsumed, so the long-click listener still receives presses.
		viewBell.setOnTouchListener{ v, event ->
			if (event.action == MotionEvent.ACTION_UP) {
				stopBellAnimations()
				audioPlayer.stop()
				power.setImageDrawable(resources.getDrawable(R.drawable.power_off))
			}
			false
		}

		viewTimer.setOnClickListener {
			HmsPickerBuilder()
					.setFragmentManager(supportFragmentManager)
					.setStyleResId(R.style.BetterPickersDialogFragment)
					.addHmsPickerDialogHandler { reference, hours, minutes, seconds ->
						stopBellAnimations()
						// Choosing a new time first silences any ring and cancels the old
						// countdown before the new one starts.
						audioPlayer.stop()
						stopTimer()
						power.setImageDrawable(resources.getDrawable(R.drawable.power_off))
						startTimer(hours, minutes, seconds)
					}
					.show()
		}
	}

	private fun startBellAnimations() {

		viewBell.startAnimation(bellScaleAnimation)
		bellFrameAnimation.start()
	}

	private fun stopBellAnimations() {
		// viewBell.animation is null until startAnimation has run once, hence the safe calls;
		// selectDrawable(0) then puts the frame animation back on its first frame.
		with(viewBell.animation) {
			// the bell has no animation until it was started once
			this?.cancel()
			this?.reset()
		}
		bellFrameAnimation.stop()
		bellFrameAnimation.selectDrawable(0)
	}

	private fun stopTimer() {
		viewTimer.text = "00:00:00.000"
		countDown?.cancelCountdown()
	}

	private fun startTimer(hours: Int, minutes: Int, seconds: Int) {
		// The time is converted to milliseconds, e.g. 1 h 2 min 3 s gives 3,600,000 + 120,000 +
		// 3,000 = 3,723,000. The sum is computed as an Int before toLong, so it is exact only
		// while the total stays under Int.MAX_VALUE ms, about 596 hours.
		countDown = CountDown((hours * 60 * 60 * 1000 + minutes * 60 * 1000 + seconds * 1000).toLong(), 10)
		// The first callback writes the value it receives, formatted by toHHMMSSmmm, into the
		// timer view; the second rings the bell and resets the display.
		countDown?.startCountdown(
				{ countDown -> viewTimer.text = countDown.toHHMMSSmmm() },
				{
					startBellAnimations()
					audioPlayer.play()
					power.setImageDrawable(resources.getDrawable(R.drawable.power_on))
					viewTimer.text = "00:00:00.000" })
	}

	private fun prepareAnimations() {
		// The bell view's drawable must be an AnimationDrawable, or this cast throws during
		// onCreate.
		bellFrameAnimation = viewBell.drawable as AnimationDrawable

		// The bell scales from 1 to 1.05 around its centre. With REVERSE and INFINITE, each 30 ms
		// leg forms a 60 ms pulse that repeats until stopBellAnimations cancels it.
		bellScaleAnimation = ScaleAnimation(1f, 1.05f, 1f, 1.05f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
		bellScaleAnimation.duration = 30
		bellScaleAnimation.repeatCount = Animation.INFINITE
		bellScaleAnimation.repeatMode = Animation.REVERSE
	}

	override fun onBackPressed() {
		val builder = AlertDialog.Builder(this, R.style.MyDialogTheme)

		val dialog = builder.create()

		dialog.setTitle(R.string.app_name)
		dialog.setIcon(R.mipmap.ic_launcher)
		dialog.setMessage(resources.getString(R.string.app_name) + "? Share it with your friends and Rate us!.")
		dialog.setCancelable(true)

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Rate"
		) { di, which -> rateApp() }

		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Later"
		) { di, which -> finishAffinity() }

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Share"
		) { di, which -> sharing() }

		dialog.show()
	}

	fun sharing() {
		var imageUri: Uri? = null
		try {
			val icon = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
			// If insertImage returns null, Uri.parse throws NullPointerException; without the storage
			// permission insertImage throws SecurityException. Either catch leaves imageUri null, so
			// the share is sent without an image stream.
			imageUri = Uri.parse(MediaStore.Images.Media.insertImage(contentResolver, icon, null, null))
		} catch (e: NullPointerException) {
			e.printStackTrace()
		} catch (e: SecurityException) {
			e.printStackTrace()
		}

		val shareText = "Hey,Please Share with your friends and Use this Wonderfull app.\n http://play.google.com/store/apps/details?id=" + packageName
		val appName = getString(R.string.app_name)
		val intent = Intent(Intent.ACTION_SEND)
		intent.putExtra(Intent.EXTRA_SUBJECT, appName)
		// The share carries the text and, when insertImage succeeded, the icon as its stream.
		intent.type = "image/*"
		intent.putExtra(Intent.EXTRA_TEXT, shareText)
		intent.putExtra(Intent.EXTRA_STREAM, imageUri)
		startActivity(Intent.createChooser(intent, "Share App"))
	}

	fun rateApp() {

		val uri = Uri.parse(getString(R.string.url1) + packageName)
		val goToMarket = Intent(Intent.ACTION_VIEW, uri)


		// These flags open the store in a separate task that is not kept in history, so going back
		// returns to this screen.
		goToMarket.addFlags(
				Intent.FLAG_ACTIVITY_NO_HISTORY or
						Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
						Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
		try {
			startActivity(goToMarket)
		} catch (e: ActivityNotFoundException) {
			// Without a store app, the fallback opens the store's web page.
			startActivity(Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + packageName)))
		}

	}

	private fun checkPermission(): Boolean {
		val readPermissionResult = ContextCompat.checkSelfPermission(applicationContext, readPermission)
		val writePermissionResult = ContextCompat.checkSelfPermission(applicationContext, writePermission)
		return readPermissionResult == PackageManager.PERMISSION_GRANTED && writePermissionResult == PackageManager.PERMISSION_GRANTED

	}


	private fun requestPermission() {
		// Request code 100 identifies this request in the permission result callback.
		ActivityCompat.requestPermissions(this, arrayOf(readPermission, writePermission), 100)
	}

	private var readPermission = READ_EXTERNAL_STORAGE
	private var writePermission = WRITE_EXTERNAL_STORAGE
	// Lazy creation defers construction to first use, after the activity exists as a context.
	private val audioHelper by lazy { AudioHelper(this, AudioManager.STREAM_MUSIC, 8) }
	private val audioPlayer by lazy { AudioPlayer(this) }

	private val preferences by lazy { Preferences(this) }

	private lateinit var bells: Bells
	// Null whenever this screen owns no countdown.
	private var countDown: CountDown? = null


	// Created in onCreate; it must exist before handleNewIntent or onStop touches it.
	private lateinit var wakeLock: WakeLock
	lateinit var bellScaleAnimation: ScaleAnimation
	lateinit var bellFrameAnimation: AnimationDrawable

	var ON = true
}
