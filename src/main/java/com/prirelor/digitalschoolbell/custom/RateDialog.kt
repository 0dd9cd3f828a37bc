/*
 * Decides when to show a star-rating prompt and stores the user's answer in a private preferences
 * file. The companion's with is meant to run once per app start: it adds to a total start count
 * and, while the saved state is LATER, to a count of starts since that choice. show reads those
 * counts and the saved state, and displays the dialog only when the device is online and the
 * thresholds are met. Inside the dialog, a star tap switches between a positive and a negative
 * button row. Each button saves a new state before dismissing, so the next show call sees that
 * state.
 */
package com.prirelor.digitalschoolbell.custom

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.app.AppCompatDialog

import com.prirelor.digitalschoolbell.R

class RateDialog : AppCompatDialog {
    /**
     * In-memory answer for this dialog. show resets it to INITIAL, so the dismiss listener can
     * tell a close without any button from a button choice.
     */
    private var state: State = State.INITIAL
    /**
     * Total counted starts must reach this before the first prompt; for example, the fourth start
     * (count 4) is the first that qualifies.
     */
    private val minAppStartsToShow = 4
    /**
     * After a "later" choice, starts since that choice must reach this. The counter is reset to 0
     * on that choice and grows only while the saved state is LATER.
     */
    private val minAppStartsAfterLater = 3
    private lateinit var preferences: SharedPreferences
    /**
     * Shared editor; every put on it is followed by its own commit.
     */
    private lateinit var preferencesEditor: SharedPreferences.Editor

    companion object {
        private const val PREFERENCES_NAME = "rate_dialog"
        private const val KEY_STATE = "state"
        private const val KEY_APP_STARTS = "app_starts"
        private const val KEY_STARTS_AFTER_LATER = "starts_after_later"
        /**
         * Ratings of 4 or 5 stars count as positive and offer the store page; ratings of 1 to 3
         * offer feedback instead.
         */
        private const val MIN_POSITIVE_RATING = 4
        
        /**
         * Should run on each app start, before show. commit writes synchronously, so a show right
         * after it reads the new counts.
         */
        fun with(context: Context) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

            val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val editor = prefs.edit()

            //increase total app starts
            editor.putLong(KEY_APP_STARTS, prefs.getLong(KEY_APP_STARTS, 0) + 1)

            //increase starts after last "remind me later"
            val state = prefs.getString(KEY_STATE, State.INITIAL.name)
            // valueOf throws IllegalArgumentException if the stored text names no State constant.
            // The !! does not fail on a missing key, because the default is INITIAL's name.
            if (State.valueOf(state!!) == State.LATER) {
                editor.putLong(KEY_STARTS_AFTER_LATER, prefs.getLong(KEY_STARTS_AFTER_LATER, 0) + 1)
            }
            editor.commit()
        }
    }

    constructor(context: Context): super(context) {
        init(context)
    }

    constructor(context: Context, themeResId: Int): super(context, themeResId) {
        init(context)
    }

    /**
     * Shared by both constructors so that preferences and the editor exist before any handler or
     * read method runs.
     */
    private fun init(context: Context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferencesEditor = preferences.edit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_rate)
        Views()
        setOnDismissListener(object: DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {
                // Every button handler sets state before calling dismiss. So only a close by back
                // press or outside touch arrives here with INITIAL, and it is treated as "maybe
                // later", which also resets the after-later counter.
                if (state == State.INITIAL) {
                    onMaybeLaterClick()
                }
            }
        })
    }

    /**
     * Callers can call this on every start; it returns without showing when offline or when the
     * thresholds are not met.
     */
    override fun show() {
        var allowed = false
        if (isOnline()) {
            state = readLastState()
            // Example: saved state LATER, total starts 10, starts after later 2 means not shown.
            // On the next counted start the after-later count becomes 3 and the dialog appears.
            if (state != State.DO_NOT_SHOW && state != State.RATED) {
                val appStarts = readAppStarts()
                if (appStarts >= minAppStartsToShow) {
                    if (state == State.LATER) {
                        val appStartsAfter = readAppStartsAfterLater()
                        if (appStartsAfter >= minAppStartsAfterLater) {
                            allowed = true
                        }
                    } else {
                        allowed = true
                    }
                }
            }
            if (allowed) {
                // Resets to INITIAL even when the saved state was LATER, so a close without a
                // button counts as a fresh "later".
                state = State.INITIAL
                super.show()
            }
        }
    }

    private fun onMaybeLaterClick() {
        state = State.LATER
        saveState()
        // Restarts the count that with increases, so the prompt waits three more starts.
        saveStartsAfterLater(0)
        dismiss()
    }

    private fun onDoNotShowAgainClick() {
        state = State.DO_NOT_SHOW
        saveState()
        dismiss()
    }

    private fun onNegativeCancelClick() {
        state = State.DO_NOT_SHOW
        saveState()
        dismiss()
    }

    private fun onNegativeSendFeedbackClick() {
        state = State.DO_NOT_SHOW
        saveState()
        dismiss()
        // Called after the dismiss, so the mail chooser opens over the app rather than over the
        // dialog.
        openEmailApp()
    }

    private fun onPositiveMaybeLaterClick() {
        state = State.LATER
        saveState()
        saveStartsAfterLater(0)
        dismiss()
    }

    private fun onPositiveRateNowClick() {
        state = State.RATED
        saveState()
        dismiss()
        openGooglePlayAppPage()
    }

    private fun readLastState() : State {
        // Reads the same file as preferences, through a freshly fetched handle.
        val prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        val state = prefs.getString(KEY_STATE, State.INITIAL.name)
        return State.valueOf(state!!)
    }

    private fun readAppStarts() : Long {
        return preferences.getLong(KEY_APP_STARTS, 0)
    }

    private fun readAppStartsAfterLater(): Long {
        return preferences.getLong(KEY_STARTS_AFTER_LATER, 0)
    }

    private fun saveState() {
        // Saves the enum's name; readLastState and with parse it back with valueOf.
        preferencesEditor.putString(KEY_STATE, state.name).commit()
    }
    private fun saveStartsAfterLater(numberOfStarts: Long) {
        preferencesEditor.putLong(KEY_STARTS_AFTER_LATER, numberOfStarts).commit()
    }

    @SuppressLint("WrongConstant")
    private fun openEmailApp() {
        val emailIntent = Intent(Intent.ACTION_VIEW)
        // A mailto URI carries the recipient and subject. ACTION_VIEW on it lets the chooser list
        // the mail apps that can handle it.
        val data = Uri.parse("mailto:feedback@example.com?subject=School Bell Feedback")
        emailIntent.data = data
        // NEW_TASK lets startActivity work when the dialog's context is not an activity.
        emailIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        try {
            context.startActivity(Intent.createChooser(emailIntent, context.resources.getString(R.string.rate_dialog_send_feedback_by_email)))
        } catch (e: Exception) {
            showToastShort(R.string.rate_dialog_thanks_for_feedback)
        }
    }

    @SuppressLint("WrongConstant")
    private fun openGooglePlayAppPage() {
        val appPackageName = context.packageName
        // A market URI built from this app's own package name opens its store listing.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName"))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        try {
            // ActivityNotFoundException is raised when no installed app handles the market scheme.
            context.startActivity(intent)
        } catch (e: Exception) {
            // if there's no Google Play on the device for some reasons,
            // display a toast with informational message
            showToastShort(R.string.rate_dialog_thanks_for_rating)
        }

    }

    private fun showToastShort(textResource: Int) {
        Toast.makeText(context, context.resources.getString(textResource), Toast.LENGTH_SHORT).show()
    }

    fun isOnline(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo = connectivityManager.activeNetworkInfo
        // activeNetworkInfo is null when no network is active, which counts as offline.
        return networkInfo != null && networkInfo.isConnected
    }

    /**
     * Created in onCreate after setContentView. Its init looks up the layout's views and wires
     * their listeners, which call back into the outer dialog.
     */
    private inner class Views {
        /**
         * Index i stands for a rating of i + 1 stars.
         */
        internal var stars: Array<ImageView?> = arrayOfNulls(5)
        internal var initialButtons: LinearLayout? = null
        internal var positiveButtons: LinearLayout? = null
        internal var negativeButtons: LinearLayout? = null
        internal var initMaybeLater: TextView? = null
        internal var initDoNotShowAgain: TextView? = null
        internal var positiveRateNow: TextView? = null
        internal var positiveRateLater: TextView? = null
        internal var negativeSendFeedback: TextView? = null
        internal var negativeCancel: TextView? = null

        /**
         * Each access loads the drawable again from resources.
         */
        internal val selectedRateDrawable: Drawable
            get() = context.resources.getDrawable(R.drawable.ic_star_black_24dp)

        internal val notSelectedRateDrawable: Drawable
            get() = context.resources.getDrawable(R.drawable.ic_star_border_black_24dp)

        init {
            stars[0] = findViewById<ImageView>(R.id.dialog_rate_star1)
            stars[1] = findViewById<ImageView>(R.id.dialog_rate_star2)
            stars[2] = findViewById<ImageView>(R.id.dialog_rate_star3)
            stars[3] = findViewById<ImageView>(R.id.dialog_rate_star4)
            stars[4] = findViewById<ImageView>(R.id.dialog_rate_star5)
            initialButtons = findViewById<LinearLayout>(R.id.dialog_rate_initialStateButtons)
            positiveButtons = findViewById<LinearLayout>(R.id.dialog_rate_positiveRatingButtons)
            negativeButtons = findViewById<LinearLayout>(R.id.dialog_rate_negativeRatingButtons)

            // Stars missing from the layout are skipped, while the button lookups below use !! and
            // throw if an id is absent.
            for (i in stars.indices) {
                stars[i]?.let {
                    it.setOnClickListener { onStarClick(i) }
                }
            }

            initMaybeLater = findViewById<TextView>(R.id.dialog_rate_initMaybeLater)
            initDoNotShowAgain = findViewById<TextView>(R.id.dialog_rate_initDontShowAgain)
            positiveRateNow = findViewById<TextView>(R.id.dialog_rate_positiveRateNow)
            positiveRateLater = findViewById<TextView>(R.id.dialog_rate_positiveMaybeLater)
            negativeSendFeedback = findViewById<TextView>(R.id.dialog_rate_negativeSendFeedback)
            negativeCancel = findViewById<TextView>(R.id.dialog_rate_negativeCancel)

            initMaybeLater!!.setOnClickListener { onMaybeLaterClick() }
            initDoNotShowAgain!!.setOnClickListener { onDoNotShowAgainClick() }
            negativeCancel!!.setOnClickListener { onNegativeCancelClick() }
            negativeSendFeedback!!.setOnClickListener { onNegativeSendFeedbackClick() }
            positiveRateLater!!.setOnClickListener { onPositiveMaybeLaterClick() }
            positiveRateNow!!.setOnClickListener { onPositiveRateNowClick() }
        }

        /**
         * Fills every star up to and including the tapped one and empties the rest, then picks a
         * button row.
         */
        internal fun onStarClick(starIndex: Int) {
            //mark stars as selected/not selected
            for (i in stars.indices) {
                if (i <= starIndex) {
                    stars[i]?.let { it.setImageDrawable(selectedRateDrawable) }
                } else {
                    stars[i]?.let { it.setImageDrawable(notSelectedRateDrawable) }
                }

                //show/hide buttons
                if (starIndex + 1 >= MIN_POSITIVE_RATING) {
                    showPositiveButtons()
                } else {
                    showNegativeButtons()
                }
            }
        }

        /**
         * Hides the other two rows so that only one button row is visible at a time.
         */
        internal fun showPositiveButtons() {
            initialButtons!!.visibility = View.GONE
            negativeButtons!!.visibility = View.GONE
            positiveButtons!!.visibility = View.VISIBLE
        }

        internal fun showNegativeButtons() {
            initialButtons!!.visibility = View.GONE
            positiveButtons!!.visibility = View.GONE
            negativeButtons!!.visibility = View.VISIBLE
        }
    }

    /**
     * Constants are stored by name, so renaming one makes valueOf throw on values already saved
     * under the old name.
     */
    private enum class State
    {
        INITIAL,
        LATER,
        DO_NOT_SHOW,
        RATED
    }
}
