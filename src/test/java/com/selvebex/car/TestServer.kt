/*
 * Fakes the ad and report backend for Robolectric tests on top of MockWebServer. Every request
 * passes through dispatch, which records it as "path body" in received. A request under images/
 * gets one fixed 8×8 PNG, and any other request gets the response registered for its exact path,
 * or 404. start must run before the code under test, because it binds the port and hands the base
 * url to AdReportUtil and ReportRepository. The JSON helpers build data whose image urls point
 * back at this server, and idleUntil waits for background threads while also draining the main
 * looper.
 */
package com.selvebex.car

import android.os.Looper
import com.jallenia.ad.util.AdReportUtil
import com.jallenia.startover_lib.repository.ReportRepository
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.robolectric.Shadows.shadowOf

/** A test's own ad/report server: answers each path as the test says (404 else), serves a PNG under images/. */
class TestServer : Dispatcher() {
    /**
     * Setting the dispatcher makes every request go through dispatch below, instead of
     * MockWebServer's default queue of enqueued responses.
     */
    private val server = MockWebServer().also { it.dispatcher = this }
    /**
     * This is a concurrent map because the test thread writes answers while the server's threads
     * read them. Keys have no leading slash and must match the request path exactly, including any
     * query string.
     */
    private val answers = ConcurrentHashMap<String, MockResponse>()
    /**
     * The PNG is encoded once, so every images/ request gets the same bytes whatever file name it
     * asks for.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    /** "path body" of each request received. */
    val received = CopyOnWriteArrayList<String>()

    val url: String get() = server.url("/").toString()

    /**
     * The status goes only into the body's envelope, and the HTTP status stays 200. For example,
     * answer("switch/v4", "null", 500) serves {"code":500,"msg":"m","data":null} with HTTP 200. It
     * returns the registered response so callers can adjust it, for example by adding a body
     * delay, and a later call for the same path replaces it.
     */
    fun answer(path: String, data: String, code: Int = 200): MockResponse =
        MockResponse().setBody("""{"code":$code,"msg":"m","data":$data}""").also { answers[path] = it }

    /**
     * The response is stored as given, with no code/msg/data envelope.
     */
    fun answer(path: String, response: MockResponse) = answers.put(path, response)

    /** Starts it and points the app's clients at it, as the app's start does with the setting. */
    fun start() = apply {
        server.start()
        AdReportUtil.init(url)
        ReportRepository.init(url)
    }

    fun stop() = server.shutdown()

    /**
     * The trailing space stops one path from counting another that only starts with it. For
     * example, "switch/v4" does not count "switch/v45 a=1".
     */
    fun count(path: String) = received.count { it.startsWith("$path ") }

    fun switches(compliant: Boolean) =
        """{"businessId":"b7","blackType":"2","isBlack":false,"compliantAdInit":"1","isCompliant":$compliant}"""

    fun splashAd(shake: String = "0") = """{"img1_url":"${url}images/1.png","img2_url":"${url}images/2.png",
        "img3_url":"${url}images/3.png","jump_type":"1","jump_url":"https://example.com/ad","trigger":15,"angle":30,"is_shake":"$shake"}"""

    fun insertAd(templateId: String, video: Boolean) = """{"video_url":${if (video) "\"${url}v.mp4\"" else "null"},
        "top_url":"${url}images/t.png","down_url":"${url}images/d.png","logo_url":"${url}images/l.png","title":"Title",
        "intro":"Intro","template_id":"$templateId","button_text":"Go","button_text_color":"#FFFFFF","button_color":"bad",
        "jump_type":"1","jump_url":"https://example.com/insert"}"""

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path!!.removePrefix("/")
        // The body is recorded before a response is chosen, so requests that get a 404 are counted
        // too.
        received += "$path ${request.body.readUtf8()}"
        // The images/ check comes first, so an answer registered under an images/ path is never
        // served.
        if (path.startsWith("images/")) return MockResponse().setBody(Buffer().write(png))
        return answers[path] ?: MockResponse().setResponseCode(404)
    }
}

/** Runs the main looper while real time passes for the app's threads, until [done] or [seconds] pass. */
fun idleUntil(seconds: Int = 10, done: () -> Boolean): Boolean {
    // Each round advances the looper clock by 20 ms and sleeps 20 ms of real time. The default of
    // 10 therefore gives 500 rounds and at least 10 s of wall time.
    repeat(seconds * 50) {
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
    // Checking once more after the loop means a condition met during the last round still returns
    // true. A timeout returns false instead of throwing, so callers assert on the result.
    return done()
}
