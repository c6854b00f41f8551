/*
 * Checks the local interstitial end to end under Robolectric. TestServer answers the ad request,
 * LocalInsertAdManager asks for the ad activity, and the tests drive that activity's views, back
 * key and feedback dialogs. closed counts onClose calls, and offMain records whether any of them
 * ran off the main looper, so each test can check both how often and where the ad closed.
 */
package com.jallenia.ad

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.jallenia.ad.insert.LocalInsertAdActivity
import com.jallenia.ad.insert.LocalInsertAdManager
import com.jallenia.ad.util.MMKVUtil
import com.selvebex.car.TestServer
import com.selvebex.car.idleUntil
import org.junit.After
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
import unnamed.AdConfigFactory

@RunWith(RobolectricTestRunner::class)
class LocalInsertAdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer().start()
    /**
     * One launcher activity serves every start, and its shadow records the intents it is asked to
     * start.
     */
    private val launcher = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private var closed = 0
    private var offMain = false

    /**
     * Builds the SDK config before each test, as the app's start would. Changes made inside a test
     * need updateAdConfig to take effect.
     */
    @Before
    fun setUp() = SQAdManager.init(app, AdConfigFactory.config().buildConfig(app))

    @After
    fun tearDown() = server.stop()

    /** Starts an interstitial as the app does and opens the activity that it asks for, if any. */
    private fun openAd(): LocalInsertAdActivity? {
        val closedBefore = closed
        LocalInsertAdManager.startInsertAd(launcher, onClose = { closed++; offMain = offMain || Looper.myLooper() != Looper.getMainLooper() })
        var intent: Intent? = null
        // Stops waiting at whichever happens first: a close, which means no activity will open, or
        // a started intent, which is captured to build the activity from.
        idleUntil { closed > closedBefore || shadowOf(launcher).nextStartedActivity?.also { intent = it } != null }
        // Building the ad activity from the captured intent hands the test a live instance. A
        // close with no intent returns null.
        return intent?.let { Robolectric.buildActivity(LocalInsertAdActivity::class.java, it).setup().get() }
    }

    private fun openAd(templateId: String, video: Boolean): LocalInsertAdActivity {
        server.answer("ad/insert", server.insertAd(templateId, video))
        // The !! makes the test fail at once if the ad closed instead of opening.
        return openAd()!!
    }

    private fun LocalInsertAdActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun imageAdShowsItsTemplateAndClosesWithTheIcon() {
        val ad = openAd("9", video = false)
        val template = ad.findViewById<ViewGroup>(R.id.layout_template).getChildAt(0) as LinearLayout
        // The image template's root must be horizontal and show the bean's title, and the video
        // area must stay hidden.
        assertEquals(LinearLayout.HORIZONTAL, template.orientation)
        assertEquals("Title", template.findViewById<TextView>(R.id.tv_title).text)
        assertEquals(View.GONE, ad.visibility(R.id.video_container))
        // A tap on the template body starts a VIEW intent for the ad's jump address.
        template.performClick()
        assertEquals("https://example.com/insert", shadowOf(ad).nextStartedActivity.dataString)

        // The close icon finishes the ad and fires onClose exactly once.
        ad.findViewById<View>(R.id.icon_close).performClick()
        assertTrue(ad.isFinishing)
        assertEquals(1, closed)
    }

    @Test
    fun videoAdMutesIgnoresBackAndSkips() {
        val ad = openAd("8", video = true)
        assertEquals(View.VISIBLE, ad.visibility(R.id.video_container))
        // A video ad hides the close icon, which leaves skip to end it.
        assertEquals(View.GONE, ad.visibility(R.id.icon_close))
        val mute = ad.findViewById<View>(R.id.btn_mute)
        mute.performClick()
        assertTrue(mute.isSelected)
        mute.performClick()
        assertFalse(mute.isSelected)

        // A full back press, down then up, must not finish a video ad.
        ad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        ad.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertFalse(ad.isFinishing)
        ad.findViewById<View>(R.id.btn_skip).performClick()
        assertTrue(ad.isFinishing)
        assertEquals(1, closed)
    }

    @Test
    fun feedbackDialogsCloseTheAd() {
        var ad = openAd("10", video = true)
        ad.findViewById<View>(R.id.btn_feedback).performClick()
        // The close dialog's positive button ends the ad. The finish is awaited rather than
        // checked right after the click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { ad.isFinishing })

        ad = openAd("11", video = true)
        ad.findViewById<View>(R.id.btn_feedback).performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        // After the suggest button, time passes to show that the ad stays open until a reason is
        // picked.
        idleUntil(1) { false }
        assertFalse(ad.isFinishing)
        // Picking any reason, here the second one, closes the ad, which brings the total to one
        // close per ad.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1)
        assertTrue(idleUntil { ad.isFinishing })
        assertEquals(2, closed)
    }

    @Test
    fun serverErrorOrBlackListClosesOnMainWithoutAnActivity() {
        // No ad answer is set, so the request fails. The ad closes without starting an activity,
        // and the close runs on the main looper.
        assertNull(openAd())
        assertEquals(1, closed)
        assertFalse(offMain)
        server.answer("ad/insert", server.insertAd("8", video = false))
        // Saving the black-list flag and rebuilding the config makes the next start close before
        // sending any request. The server therefore counts only the first call's ad/insert.
        MMKVUtil.save("isBlack", "1")
        SQAdManager.updateAdConfig(AdConfigFactory.config().buildConfig(app))
        assertNull(openAd())
        assertEquals(2, closed)
        assertEquals(1, server.count("ad/insert"))
    }
}
