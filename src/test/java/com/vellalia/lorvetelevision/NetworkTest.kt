/*
 * Drives MainActivity against a StandInServer that answers from a per-test temporary copy of
 * stubs/data, so a test can delete or rewrite a file to make the server answer 404 or other JSON.
 * startServers runs from AppTest's @Before before the activity is built, so the server is already
 * listening when the app first calls it. Network changes are faked by calling the app's
 * ConnectivityManager callbacks. idleFor and waitUntil advance the main looper while Volley's
 * answers arrive on other threads.
 */
package com.vellalia.lorvetelevision

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.WindowInsets
import android.widget.ImageView
import coil.drawable.CrossfadeDrawable
import com.android.volley.NetworkDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import java.io.File
import java.nio.file.Files

/** MainActivity against the stand-in server of stubs/, serving a copy of its data files that each test may change. */
class NetworkTest : AppTest() {
    /**
     * JUnit builds a new instance for each test, so each test gets its own directory and its file
     * edits don't reach other tests.
     */
    private val data: File = Files.createTempDirectory("stand-in").toFile()
    private lateinit var server: StandInServer

    override fun startServers() {
        // The copy is made before the server starts. The server reads files on each request, so
        // later edits count from the next call.
        File("stubs/data").copyRecursively(data)
        server = StandInServer(data).start()
    }

    @After
    fun stopServer() {
        server.stop()
        data.deleteRecursively()
    }

    /**
     * Calls every network callback the activity registered, with no real network change behind it.
     */
    private fun network(up: Boolean) = shadowOf(activity.getSystemService(ConnectivityManager::class.java))
        .networkCallbacks.forEach { if (up) it.onAvailable(ShadowNetwork.newInstance(1)) else it.onLost(ShadowNetwork.newInstance(1)) }

    /**
     * True means the window fits system windows and asks for visible status bars: the tests read
     * false as kiosk mode and true as devops mode.
     */
    private fun barsShown() = activity.window.decorFitsSystemWindows() &&
        activity.window.insetsController!!.requestedVisibleTypes and WindowInsets.Type.statusBars() != 0

    @Test
    fun networkUpFetchesTripAndDistanceThenWelcomes() {
        network(up = true)
        assertEquals("Koneksi Terhubung", ShadowToast.getTextOfLatestToast())
        waitUntil("the welcome screen") { screen is SplashFragment }
        assertEquals("Budi Santoso", JSONObject(arg("data")!!).getString("name"))
        assertEquals("20.0 km • 40 mins", arg("distance"))

        network(up = false)
        assertEquals("Koneksi Terputus. Menunggu Sinyal...", ShadowToast.getTextOfLatestToast())
    }

    /**
     * Counts Volley's dispatcher threads. A new request queue would start more of them, so an
     * equal count before and after the retry shows the same queue was used.
     */
    private fun volleyThreads() = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }

    @Test
    fun failedFetchIsTriedAgainAfter5s() {
        // Deleting the trip file makes the server answer 404. Its text is kept so it can be
        // restored.
        val trip = File(data, "trips/${CAR.CAR_ID}.json")
        val saved = trip.readText()
        trip.delete()
        network(up = true)
        // Waits until the main looper holds a task due within 5 s, which is the retry the failure
        // scheduled.
        waitUntil("the retry to be scheduled") {
            shadowOf(activity.mainLooper).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis() in 1..5000
        }
        assertNull(screen)
        val threads = volleyThreads()

        trip.writeText(saved)
        // Advancing 5 s runs the retry, which now finds the restored file.
        idleFor(5000)
        waitUntil("the welcome screen") { screen is SplashFragment }
        assertEquals("the retry uses the same request queue", threads, volleyThreads())
    }

    @Test
    fun failedDistanceStillWelcomesWithEmptyDistance() {
        // A trip with only a name. The test expects the distance step to fail while the welcome
        // screen still opens, with "" as distance.
        File(data, "trips/${CAR.CAR_ID}.json").writeText("""{"name":"Budi"}""")
        network(up = true)
        waitUntil("the welcome screen") { screen is SplashFragment }
        assertEquals("", arg("distance"))
    }

    @Test
    fun kioskModeFollowsTheServerEveryMinute() {
        waitUntil("kiosk mode") { !barsShown() }
        File(data, "kiosk_settings.json").writeText("""{"mode":"devops"}""")
        // One minute of looper time reaches the next kiosk poll. Its answer comes back on a
        // network thread, hence waitUntil.
        idleFor(60_000)
        waitUntil("devops mode") { barsShown() }
        // With the file gone the server answers 404, and kiosk mode must come back.
        File(data, "kiosk_settings.json").delete()
        idleFor(60_000)
        waitUntil("kiosk mode on error") { !barsShown() }
    }

    @Test
    fun updateOpensDownloadOnlyForNewerVersion() {
        waitUntil("kiosk mode") { !barsShown() }
        // Gives the startup update check time to answer and run. With the copied file, no activity
        // may be started.
        Thread.sleep(500)
        idleFor(1)
        assertNull(shadowOf(activity).nextStartedActivity)

        File(data, "check_update.json").writeText("""{"version_code":2,"download_url":"https://updates.screenapp.example/v2.apk"}""")
        // The check runs at startup, so a second activity is built to make it fetch version_code
        // 2.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil("the download") { shadowOf(restarted).peekNextStartedActivity() != null }
        val intent = shadowOf(restarted).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://updates.screenapp.example/v2.apk", intent.dataString)
    }

    @Test
    fun driverPhotoLoadsFromUrlOrFallsBack() {
        val trip = File(data, "trips/${CAR.CAR_ID}.json").readText()
        show(HomeFragment(), trip)
        val photo = activity.findViewById<ImageView>(R.id.iv_crew)
        waitUntil("the photo") { photo.drawable != null }
        // Coil wraps the loaded image in a CrossfadeDrawable. Its end drawable is the photo,
        // expected to be 96 px wide.
        assertEquals(96, ((photo.drawable as CrossfadeDrawable).end as BitmapDrawable).bitmap.width)

        // Renaming the photo makes the server answer 404, so the no_profile drawable must be shown
        // instead.
        show(HomeFragment(), trip.replace("driver.png", "missing.png"))
        val missing = activity.findViewById<ImageView>(R.id.iv_crew)
        waitUntil("the fallback") { missing.drawable != null }
        assertEquals(R.drawable.no_profile, shadowOf(missing.drawable).createdFromResId)
    }
}
