package com.jallenia.ad

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.jallenia.ad.splash.LocalSplashManager
import com.jallenia.ad.util.MMKVUtil
import com.selvebex.car.TestServer
import com.selvebex.car.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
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
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val container = FrameLayout(activity).also { activity.setContentView(it) }
    private var finished = 0

    @Before
    fun setUp() = SQAdManager.init(app, AdConfigFactory.config().buildConfig(app))

    @After
    fun tearDown() = server.stop()

    private fun showSplash(ad: String = server.splashAd()): Boolean {
        server.answer("ad/splash", ad)
        LocalSplashManager.startSplash(activity, container) { finished++ }
        return idleUntil { container.childCount > 0 }
    }

    private fun assertJumped() {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/ad", intent.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun rendersThenFinishesAfterTheCountdown() {
        assertTrue(showSplash())
        assertTrue(server.received.first().contains("projectId=car"))
        assertEquals(View.VISIBLE, container.findViewById<View>(R.id.tv_skip).visibility)
        idleUntil(3) { false }
        assertEquals(0, finished)
        assertTrue(idleUntil(5) { finished > 0 })
    }

    @Test
    fun skipEndsAtOnce() {
        assertTrue(showSplash())
        container.findViewById<View>(R.id.tv_skip).performClick()
        assertEquals(1, finished)
    }

    @Test
    fun imageClickJumpsToTheAd() {
        assertTrue(showSplash())
        container.findViewById<View>(R.id.iv3).performClick()
        assertEquals(1, finished)
        assertJumped()
    }

    @Test
    fun shakeOverTheThresholdsJumpsOnce() {
        val sensors = shadowOf(activity.getSystemService(SensorManager::class.java))
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        assertTrue(showSplash(server.splashAd(shake = "1")))
        fun shake(x: Float, y: Float) = sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(floatArrayOf(x, y, 0f)).build())
        shake(20f, 1f)
        assertEquals(0, finished)
        repeat(2) { shake(20f, 20f) }
        assertEquals(1, finished)
        assertJumped()
    }

    @Test
    fun serverErrorOrBlackListEndsWithNoView() {
        LocalSplashManager.startSplash(activity, container) { finished++ }
        assertTrue(idleUntil { finished == 1 })
        MMKVUtil.save("isBlack", "1")
        SQAdManager.updateAdConfig(AdConfigFactory.config().buildConfig(app))
        LocalSplashManager.startSplash(activity, container) { finished++ }
        assertEquals(2, finished)
        assertEquals(0, container.childCount)
        assertEquals(1, server.count("ad/splash"))
    }
}
