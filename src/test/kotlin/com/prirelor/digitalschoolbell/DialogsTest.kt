/*
 * Drives MainActivity's dialogs under Robolectric: the AlertDialog opened by the back key, the
 * privacy-policy toolbar item, and RateDialog with the launch counts, network check and saved
 * state that decide whether it shows. Before each test, start registers the raw sounds, grants
 * storage and builds a fresh MainActivity. The prompt's state is read back from the rate_dialog
 * preferences under the key state, where the tests expect LATER, DO_NOT_SHOW or RATED. After each
 * dialog button click the main looper is idled before the next started intent is read.
 */
package com.prirelor.digitalschoolbell

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.View
import com.prirelor.digitalschoolbell.custom.RateDialog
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog

/** The back-key dialog, the privacy policy item and the rate prompt with its rules. */
@RunWith(RobolectricTestRunner::class)
class DialogsTest {

    /**
     * Robolectric resets the application between tests, so the rate_dialog preferences start empty
     * in each one.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in start and rebuilt by the fourth-launch test, so the prompt it shows belongs to the
     * activity under test.
     */
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // Must run before the activity is built, because MainActivity prepares a bell sound while
        // it is created.
        AppHost.addSounds()
        // Granting before the build means MainActivity finds storage already allowed, which keeps
        // a permission request from piling up on top of the dialogs.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Null until RateDialog has saved a state.
     */
    private fun rateState() = app.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE).getString("state", null)

    /** A launch counts one start in App; this counts the further ones. */
    private fun launches(count: Int) = repeat(count) { RateDialog.with(app) }

    /**
     * show is called unconditionally, so isShowing afterwards tells whether the dialog's own rules
     * let it appear.
     */
    private fun prompt(): RateDialog = RateDialog(activity).apply { show() }

    /**
     * The !! fails the test outright if the id is not in the dialog's current layout.
     */
    private fun RateDialog.tap(id: Int) = findViewById<View>(id)!!.performClick()

    @Test
    fun backKeyOffersRateLaterAndShare() {
        // A full down-and-up press is sent, as a device would send it. The dialog is then taken
        // from the shadow's latest AlertDialog.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        // The positive button is expected to rate: ACTION_VIEW on the url1 string followed by the
        // package name.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs any posted work, so the start is recorded before nextStartedActivity reads
        // it.
        shadowOf(Looper.getMainLooper()).idle()
        val rate = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals(activity.getString(R.string.url1) + app.packageName, rate.dataString)

        // The neutral button is expected to share through a chooser. Its inner ACTION_SEND carries
        // the app name as subject and text ending in the package name.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals(activity.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(app.packageName))

        // Without a store app Rate opens the web page; a denied storage permission shares no image.
        shadowOf(app).checkActivities(true)
        // The store's web page for this package is the fallback the test expects.
        val web = Uri.parse("http://play.google.com/store/apps/details?id=" + app.packageName)
        // With checkActivities(true), starting an intent that resolves to nothing throws. Only the
        // web intent is given a resolver here, so the url1 intent fails and Rate must fall back to
        // the web page.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, web), ResolveInfo())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(web, shadowOf(activity).nextStartedActivity.data)
        // Turned off again so the share chooser starts without needing a registered resolver.
        shadowOf(app).checkActivities(false)
        // A MediaStore provider whose insert throws SecurityException makes any attempt to save
        // the shared image fail. The share must still start.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun insert(uri: Uri, values: ContentValues?): Uri? = throw SecurityException("storage denied")
            override fun onCreate() = true
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The stream is looked up two levels deep: the chooser's EXTRA_INTENT, then that intent's
        // EXTRA_STREAM.
        assertNull(shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))

        // The negative button is expected to finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyPolicyItemOpensThePolicyPage() {
        // No looper idle follows, so the menu action is expected to start the policy page
        // synchronously.
        activity.viewToolbar.menu.performIdentifierAction(R.id.menu_privacy_policy, 0)
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(activity.getString(R.string.privacy_policy_url), page.dataString)
    }

    @Test
    fun fourthLaunchShowsTheStarsAndTheRatingChoosesTheButtons() {
        // Building the activity in start counts only the first launch, which is too few for the
        // prompt.
        assertFalse(ShadowDialog.getLatestDialog() is RateDialog)
        // Together with the start App counts, three more reach four starts, so the activity
        // rebuilt next shows the prompt by itself.
        launches(3)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as RateDialog
        assertTrue(dialog.isShowing)

        // Five stars should swap the initial buttons for the positive ones and draw the fifth star
        // filled, as ic_star_black_24dp.
        dialog.tap(R.id.dialog_rate_star5)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_rate_positiveRatingButtons)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_rate_initialStateButtons)!!.visibility)
        assertEquals(shadowOf(dialog.findViewById<android.widget.ImageView>(R.id.dialog_rate_star5)!!.drawable).createdFromResId,
                R.drawable.ic_star_black_24dp)

        // A second tap with three stars must switch to the negative buttons, so the rating can
        // still change after the first choice.
        dialog.tap(R.id.dialog_rate_star3)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.dialog_rate_negativeRatingButtons)!!.visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.dialog_rate_positiveRatingButtons)!!.visibility)

        // Sending feedback saves DO_NOT_SHOW and opens a chooser around a mailto intent.
        dialog.tap(R.id.dialog_rate_negativeSendFeedback)
        assertEquals("DO_NOT_SHOW", rateState())
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals("mailto", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.data!!.scheme)
    }

    @Test
    fun promptWaitsForFourStartsAndANetwork() {
        // With the start App counts this makes three starts, one short of the prompt.
        launches(2)
        assertFalse(prompt().isShowing)
        // Four starts now, but the prompt must still wait for a network.
        launches(1)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // Kept so the active network can be restored after it is cleared.
        val network = app.getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        assertFalse(prompt().isShowing)
        connectivity.setActiveNetworkInfo(network)
        assertTrue(prompt().isShowing)
    }

    @Test
    fun laterAndDismissWaitThreeStartsWhileDoNotShowAndRatedEndThePrompt() {
        // Four starts. Maybe Later saves LATER.
        launches(3)
        prompt().tap(R.id.dialog_rate_initMaybeLater)
        assertEquals("LATER", rateState())
        // Two starts after LATER are not enough. The third, next, makes the prompt show.
        launches(2)
        assertFalse(prompt().isShowing)
        launches(1)
        // Cancelling counts like Later: the state stays LATER and the count restarts, so the
        // prompt right after it stays hidden.
        prompt().cancel()
        // Lets the dialog's cancel handling run before the state is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("LATER", rateState())
        assertFalse(prompt().isShowing)
        launches(3)

        // Three starts after the cancel bring the prompt back. Don't Show Again then ends it.
        prompt().tap(R.id.dialog_rate_initDontShowAgain)
        assertEquals("DO_NOT_SHOW", rateState())
        launches(3)
        assertFalse(prompt().isShowing)

        // commit writes synchronously. With LATER and three counted starts, the prompt is open to
        // a rating again.
        app.getSharedPreferences("rate_dialog", Context.MODE_PRIVATE).edit().putString("state", "LATER").commit()
        // Four stars lead to the positive buttons. Rate Now saves RATED and opens the market
        // intent without a looper idle.
        prompt().apply { tap(R.id.dialog_rate_star4) }.tap(R.id.dialog_rate_positiveRateNow)
        assertEquals("RATED", rateState())
        assertEquals("market://details?id=" + app.packageName, shadowOf(activity).nextStartedActivity.dataString)
        launches(3)
        assertFalse(prompt().isShowing)
    }
}
