/*
 * Tests AdHelper.startWithNetworkCheck under Robolectric against a TestServer. Each test registers
 * canned answers, starts the helper with an empty string and a listener that appends each
 * callback's name to calls, and waits with idleUntil. It then checks the requests the server
 * recorded, the values saved through MMKVUtil and SQAdManager's state. The cases cover waiting for
 * connectivity, the defaults saved after a failed switch fetch, channel 004's OAID report with
 * switch/v5, and the black-list check.
 */
package unnamed

import android.net.ConnectivityManager
import android.provider.Settings
import com.jallenia.ad.SQAdManager
import com.jallenia.ad.config.LocalAdConfig
import com.jallenia.ad.config.LocalAdType
import com.jallenia.ad.util.MMKVUtil
import com.selvebex.car.TestServer
import com.selvebex.car.idleUntil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test method, so each test gets its own started server
     * and port, which tearDown shuts down.
     */
    private val server = TestServer().start()
    /**
     * Listener callbacks may arrive on other threads while the test thread reads the list.
     */
    private val calls = CopyOnWriteArrayList<String>()
    private val listener = object : AdInitListener {
        override fun onAdSdkInit() { calls += "sdk" }
        override fun onUmengInit() { calls += "umeng" }
        override fun onInitDone() { calls += "done" }
        override fun showPrivacy() { calls += "privacy" }
    }

    @After
    fun tearDown() = server.stop()

    private fun startUp() = AdHelper(app).startWithNetworkCheck(app, "", listener)

    @Test
    fun waitsForNetworkThenSavesSwitchesAndInits() {
        server.answer("switch/v4", server.switches(compliant = false))
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // The original network info is kept so it can be restored later in this test.
        val network = manager.activeNetworkInfo
        val connectivity = shadowOf(manager)
        connectivity.setActiveNetworkInfo(null)
        startUp()
        // The condition is never true, so this runs for the full second. The next line then shows
        // that no switch request went out while offline.
        idleUntil(1) { false }
        assertEquals(0, server.count("switch/v4"))

        // The test expects startup to go on by itself once the network returns, with no further
        // call from the test.
        connectivity.setActiveNetworkInfo(network)
        assertTrue(idleUntil { "done" in calls })
        // The order must be exact, and showPrivacy must not have been called.
        assertEquals(listOf("sdk", "umeng", "done"), calls)
        assertEquals("b7", MMKVUtil.get("businessId", ""))
        assertEquals("2", MMKVUtil.get("blackType", ""))
        // The false isCompliant from the answer is expected to be saved as "0".
        assertEquals("0", MMKVUtil.get("isCompliant", ""))
        assertEquals("car", SQAdManager.adConfig.projectId)
    }

    @Test
    fun failedSwitchFetchSavesTheDefaults() {
        // The old value is seeded so the test can see the failure overwrite it.
        MMKVUtil.save("businessId", "old")
        // The 500 is only in the envelope, and HTTP still answers 200.
        server.answer("switch/v4", "null", code = 500)
        startUp()
        assertTrue(idleUntil { "done" in calls })
        // The default "x" tells a saved empty string apart from a missing key.
        assertEquals("", MMKVUtil.get("businessId", "x"))
        assertEquals("1", MMKVUtil.get("compliantAdInit", ""))
        assertEquals("0", MMKVUtil.get("isCompliant", ""))
    }

    @Test
    fun channel004AwaitsTheOaidReportsOnceAndFetchesV5() {
        AdConfigFactory.config().channel = "004"
        AdConfigFactory.config().agree()
        MMKVUtil.save("appOaid", "oaid-9")
        server.answer("report/sysinfo", "null")
        // The delay holds the v5 answer back for 300 ms, and the assertions below expect one
        // sysinfo report, not a retry.
        server.answer("switch/v5", server.switches(compliant = true)).setBodyDelay(300, TimeUnit.MILLISECONDS)
        startUp()
        assertTrue(idleUntil { "done" in calls })
        // The extra second after done gives a late duplicate report time to show up.
        idleUntil(1) { false }
        assertFalse("privacy" in calls)
        assertEquals(1, server.count("report/sysinfo"))
        // Each received entry includes its body, so the form parameter oaid=oaid-9 appears in the
        // string.
        assertTrue(server.received.any { it.startsWith("switch/v5 ") && "oaid=oaid-9" in it })
        assertEquals(0, server.count("switch/v4"))
        assertEquals("oaid-9", SQAdManager.oaid)
    }

    @Test
    fun blackListCheckUpdatesTheAdConfig() {
        // The OaidHelper stub reports ANDROID_ID as the OAID, so this sets the identifier the
        // black check posts.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "black-oaid")
        server.answer("switch/v4", server.switches(compliant = false))
        server.answer("report/sysinfo", "null")
        server.answer("black/check", """{"isBlack":true}""")
        startUp()
        // The test waits on the saved flag rather than "done" because the black check may finish
        // after init.
        assertTrue(idleUntil { MMKVUtil.get("isBlack", "") == "1" })
        assertEquals("1", SQAdManager.adConfig.isBlack)
        assertFalse(LocalAdConfig.isNeedLoad(1, LocalAdType.SPLASH))
        // single fails if the server saw no black/check request or more than one.
        val check = server.received.single { it.startsWith("black/check ") }
        assertTrue(check, "oaid=black-oaid" in check && "businessId=b7" in check)
        assertEquals("black-oaid", MMKVUtil.get("appOaid", ""))
    }
}
