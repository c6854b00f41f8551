/*
 * Checks the local splash ad under Robolectric. TestServer answers the splash request, and
 * LocalSplashManager renders into a FrameLayout set as the activity's content. A shadow
 * accelerometer lets tests send shake events. finished counts onSplashAdFinished calls, and
 * offMain records whether any of them ran off the main looper.
 */
package com.jallenia.ad

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.jallenia.ad.splash.LocalSplashManager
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
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import unnamed.AdConfigFactory

@RunWith(RobolectricTestRunner::class)
class LocalSplashManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = TestServer().start()
    private val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val container = FrameLayout(activity).also { activity.setContentView(it) }
    private val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
    /**
     * Adds an accelerometer so that a shake-enabled splash has a sensor to listen to.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER).also { sensors.addSensor(it) }
    private var finished = 0
    private var offMain = false
    private val onFinished = { finished++; offMain = offMain || Looper.myLooper() != Looper.getMainLooper() }

    @Before
    fun setUp() = SQAdManager.init(app, AdConfigFactory.config().buildConfig(app))

    @After
    fun tearDown() = server.stop()

    private fun showSplash(ad: String = server.splashAd()): Boolean {
        server.answer("ad/splash", ad)
        LocalSplashManager.startSplash(activity, container, onSplashAdFinished = onFinished)
        // Returns whether the splash added any view, which is taken to mean that it rendered.
        return idleUntil { container.childCount > 0 }
    }

    private fun assertJumped() {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/ad", intent.dataString)
        // This checks for a single jump; a second started activity would mean the ad opened twice.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun rendersDespiteAMissingImageThenFinishesOnceAfterTheCountdown() {
        // One broken image address must not stop the splash from rendering.
        assertTrue(showSplash(server.splashAd().replace("images/3.png", "missing.png")))
        // The request carries the project id taken from the app's settings.
        assertTrue(server.received.first().contains("projectId=car"))
        assertEquals(View.VISIBLE, container.findViewById<View>(R.id.tv_skip).visibility)
        // Nothing finishes during the first stretch of time. The countdown then ends the splash
        // within the next stretch, and further time must not finish it a second time.
        idleUntil(3) { false }
        assertEquals(0, finished)
        assertTrue(idleUntil(5) { finished > 0 })
        idleUntil(2) { false }
        assertEquals(1, finished)
    }

    @Test
    fun skipEndsAtOnceAndOnlyOnce() {
        assertTrue(showSplash())
        // Skip finishes at once, with no idling needed, and the countdown must not add a second
        // finish.
        container.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(1, finished)
        idleUntil(7) { false }
        assertEquals(1, finished)
    }

    @Test
    fun imageClickJumpsToTheAdAndDestroyReleasesTheShake() {
        assertTrue(showSplash(server.splashAd(shake = "1")))
        // Tapping the third image both finishes the splash and jumps to the ad.
        container.findViewById<View>(R.id.iv3).performClick()
        assertEquals(1, finished)
        assertJumped()
        controller.pause().stop().destroy()
        // Destroying the activity must unregister the shake listener.
        assertTrue(sensors.listeners.isEmpty())
    }

    @Test
    fun shakeOverTheThresholdsJumpsOnce() {
        assertTrue(showSplash(server.splashAd(shake = "1")))
        fun shake(x: Float, y: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build())
        // A reading strong on x alone does not count. Two readings strong on both x and y must
        // jump, and finish, exactly once.
        shake(20f, 1f)
        assertEquals(0, finished)
        repeat(2) { shake(20f, 20f) }
        assertEquals(1, finished)
        assertJumped()
    }

    @Test
    fun serverErrorOrBlackListEndsOnMainWithNoView() {
        // No answer is set, so the request fails, and the splash must still finish on the main
        // looper.
        LocalSplashManager.startSplash(activity, container, onSplashAdFinished = onFinished)
        assertTrue(idleUntil { finished == 1 })
        assertFalse(offMain)
        MMKVUtil.save("isBlack", "1")
        SQAdManager.updateAdConfig(AdConfigFactory.config().buildConfig(app))
        // The black-listed start finishes synchronously, before any idling, and adds no view.
        LocalSplashManager.startSplash(activity, container) { finished++ }
        assertEquals(2, finished)
        assertEquals(0, container.childCount)
        // Only the first start reached the server.
        assertEquals(1, server.count("ad/splash"))
    }
}
