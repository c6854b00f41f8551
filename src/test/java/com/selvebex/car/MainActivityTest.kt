/*
 * Checks the app's start through MainActivity, with TestServer answering the splash, interstitial
 * and switch requests. A non-compliant switch shows the splash straight away, while a compliant
 * one asks for privacy consent first. Events are sent to ProcessLifecycleOwner's registry by hand
 * to imitate a trip to the background.
 */
package com.selvebex.car

import android.app.AlertDialog
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.insert.LocalInsertAdActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import unnamed.AdConfigFactory

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = TestServer().start().apply {
        answer("ad/splash", splashAd())
        answer("ad/insert", insertAd("8", video = false))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun startShowsTheSplashAndAReturnFromTheBackgroundOneInterstitial() {
        server.answer("switch/v4", server.switches(compliant = false))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The splash's first image view appearing marks the splash as shown.
        assertTrue(idleUntil { activity.findViewById<View>(R.id.iv1) != null })

        controller.pause().stop()
        // Drives the process lifecycle through a start, a stop and then a start, which is the
        // sequence SQAdManager counts as a return from the background.
        with(ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry) {
            handleLifecycleEvent(Lifecycle.Event.ON_START)
            handleLifecycleEvent(Lifecycle.Event.ON_STOP)
            handleLifecycleEvent(Lifecycle.Event.ON_START)
        }
        controller.start().resume()
        // By the time the activity resumes, the flag is already cleared, which means this return's
        // interstitial has been claimed.
        assertFalse(SQAdManager.isFromBack)
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        assertEquals(LocalInsertAdActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // A second pause and resume without a trip to the background must start nothing, so the
        // server sees only one interstitial request.
        controller.pause().resume()
        idleUntil(1) { false }
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(1, server.count("ad/insert"))
    }

    @Test
    fun privacyConsentIsAskedThenAgreementSavedAndAdsInit() {
        server.answer("switch/v4", server.switches(compliant = true))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The consent dialog shows before any splash request is made, and no agreement is saved
        // yet.
        assertTrue(idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true })
        assertFalse(AdConfigFactory.config().isAgreed())
        assertEquals(0, server.count("ad/splash"))

        // Agreeing saves the consent and lets ad setup go on to show the splash.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { activity.findViewById<View>(R.id.iv1) != null })
        assertTrue(AdConfigFactory.config().isAgreed())
    }
}
