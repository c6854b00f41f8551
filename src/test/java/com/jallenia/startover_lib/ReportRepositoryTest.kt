/*
 * Checks that ReportRepository's black-list check passes its result through success and then
 * failedAndError, so that exactly one block runs. outcome builds a string from whichever blocks
 * ran, and each test compares that whole string.
 */
package com.jallenia.startover_lib

import com.jallenia.startover_lib.net.failedAndError
import com.jallenia.startover_lib.net.success
import com.jallenia.startover_lib.repository.ReportRepository
import com.selvebex.car.TestServer
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportRepositoryTest {
    private val server = TestServer().start()

    @After
    fun tearDown() = server.stop()

    /**
     * runBlocking lets the suspend call run inside a plain test method.
     */
    private fun outcome(): String = runBlocking {
        var ran = ""
        val checked = success(ReportRepository.getBlackId(hashMapOf("oaid" to "o1", "businessId" to "b7"))) {
            ran = "success isBlack=${it.isBlack()}"
        }
        failedAndError(checked) { ran += "failedAndError" }
        ran
    }

    @Test
    fun successRunsOnlyTheSuccessBlock() {
        server.answer("black/check", """{"isBlack":true}""")
        assertEquals("success isBlack=1", outcome())
        // The form body must carry the oaid field.
        assertTrue(server.received.single(), "oaid=o1" in server.received.single())
    }

    @Test
    fun serverFailureAndDroppedConnectionRunFailedAndError() {
        // An answer with code 500 and a connection dropped at start must both fall through to
        // failedAndError.
        server.answer("black/check", """{"isBlack":true}""", code = 500)
        assertEquals("failedAndError", outcome())
        server.answer("black/check", MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        assertEquals("failedAndError", outcome())
    }
}
