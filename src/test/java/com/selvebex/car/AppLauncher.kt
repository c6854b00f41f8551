/*
 * Runs the whole app under Robolectric to inspect its screen. It starts AdServer on the port of
 * the app's ad server setting, runs the startup initializers, opens MainActivity, and lets time
 * pass. It then prints the visible view tree and saves a 360 by 640 image.
 */
package com.selvebex.car

import adserver.AdServer
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start, not a test (surefire's defaults leave it out): the host's part. It runs the
 * stand-in ad server at the app's server setting, opens MainActivity in Robolectric, lets the
 * app's time pass, then prints the screen's views and saves target/screen.png.
 * -Dads=FILE names the server's data file (default stubs/adserver/sample.json), -Dseconds=N the time.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun run() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The port comes from the app's own server address, so the app's requests reach this
        // server unchanged.
        val server = AdServer(File(System.getProperty("ads", "stubs/adserver/sample.json")),
            Uri.parse(app.getString(R.string.ad_server_url)).port)
        server.start()
        try {
            // Setting up the startup provider runs the app's registered initializers, as a real
            // launch would, before the activity opens.
            Robolectric.setupContentProvider(InitializationProvider::class.java)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Each step advances the main looper's clock by 100 ms and sleeps 100 ms of real time,
            // so network replies from other threads can arrive. The default of 3 seconds gives 30
            // steps.
            repeat(System.getProperty("seconds", "3").toInt() * 10) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            val decor = activity.window.decorView
            printViews(decor, "")
            // Measuring and laying out at exactly 360 by 640 px matches the bitmap, so the whole
            // drawn tree fits the image.
            decor.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
            decor.layout(0, 0, 360, 640)
            val bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            // The path is relative to the working directory, and the target folder must already
            // exist.
            File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved target/screen.png")
        } finally {
            server.stop()
        }
    }

    private fun printViews(view: View, indent: String) {
        // A hidden view is skipped together with all its children.
        if (view.visibility != View.VISIBLE) return
        // A view with no id, or with an id the resources cannot name, prints with an empty name.
        val id = if (view.id <= 0) "" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        val text = (view as? TextView)?.text?.let { " \"$it\"" } ?: ""
        println("$indent${view.javaClass.simpleName} $id$text")
        if (view is ViewGroup) for (i in 0 until view.childCount) printViews(view.getChildAt(i), "$indent  ")
    }
}
