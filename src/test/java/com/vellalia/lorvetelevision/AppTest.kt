package com.vellalia.lorvetelevision

import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The device's part in the tests: it starts MainActivity, knows the music, runs the clock and reads the screen. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var app: ActivityController<MainActivity>
    val activity: MainActivity get() = app.get()
    val players = mutableListOf<MediaPlayer>()

    val screen: Fragment? get() = activity.supportFragmentManager.findFragmentById(R.id.main_browse_fragment)

    open fun startServers() {}

    @Before
    fun startApp() {
        startServers()
        val music = DataSource.toDataSource("android.resource://com.vellalia.lorvetelevision/${R.raw.music}")
        ShadowMediaPlayer.addMediaInfo(music, ShadowMediaPlayer.MediaInfo(30_000, 0)) // music.ogg lasts 30 s
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        app = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Opens [fragment] in the container as the screen before it does, with its "data" and "distance". */
    fun show(fragment: Fragment, data: String, distance: String = "") {
        fragment.arguments = Bundle().apply { putString("data", data); putString("distance", distance) }
        activity.supportFragmentManager.beginTransaction().replace(R.id.main_browse_fragment, fragment).commitNow()
    }

    fun text(id: Int): String = activity.findViewById<TextView>(id).text.toString()

    fun arg(name: String): String? = screen?.arguments?.getString(name)

    /** The screen in the container is a [T], handed [data] and [distance]. */
    inline fun <reified T : Fragment> assertOpened(data: String, distance: String) {
        assertTrue("${screen?.javaClass?.simpleName} open", screen is T)
        assertEquals(data, arg("data"))
        assertEquals(distance, arg("distance"))
    }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs the main thread until [done] holds: network answers arrive on other threads. */
    fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
