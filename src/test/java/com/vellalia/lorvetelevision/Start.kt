package com.vellalia.lorvetelevision

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetwork
import stubs.StandInServer
import java.io.File

/**
 * The start: runs the app in its host (Robolectric on a TV-sized screen) against the stand-in server and its data
 * files in stubs/, through one whole loop, printing each screen and saving it under target/screens/.
 * Not a test: its name keeps it out of `mvn test`; `mvn test -Dtest=Start` runs it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    private lateinit var server: StandInServer
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }

    override fun startServers() {
        server = StandInServer().start()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun runOneLoop() {
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        val opened = mutableListOf<Fragment>()
        val start = SystemClock.uptimeMillis()
        var lastFrame: Pair<String, Bitmap>? = null
        // trip fetched -> welcome -> summary -> cabin guide -> video -> do's and don'ts -> welcome again, until it ends
        while (true) {
            check(SystemClock.uptimeMillis() - start < 300_000) { "the loop did not come round; is the stand-in up?" }
            val now = screen
            if (now != null && now != opened.lastOrNull()) {
                lastFrame?.let { save(opened.size, opened.last(), it) }
                if (opened.size == 6) break
                opened += now
                println(String.format("[%6.2f s] %s opens", (SystemClock.uptimeMillis() - start) / 1000.0, now.javaClass.simpleName))
                // the device's player plays the 3 s cabin video to its end
                if (now is VideoFragment) Handler(Looper.getMainLooper()).postDelayed({
                    shadowOf(activity.findViewById<VideoView>(R.id.video_view)).onCompletionListener.onCompletion(null)
                }, 3000)
            }
            lastFrame = now?.view?.let { texts(it).joinToString(" | ").ifEmpty { "(no text)" } to draw() }
            idleFor(250)
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown || view.alpha == 0f -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun draw(): Bitmap {
        val root = activity.window.decorView
        return Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    private fun save(number: Int, fragment: Fragment, frame: Pair<String, Bitmap>) {
        val file = File(screens, "$number-${fragment.javaClass.simpleName}.png")
        file.outputStream().use { frame.second.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("           shows: ${frame.first} -> $file")
    }
}
