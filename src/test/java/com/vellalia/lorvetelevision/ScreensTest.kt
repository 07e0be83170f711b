/*
 * Checks each screen's content and its timed hand-off to the next screen. Each test shows a
 * fragment directly with a fixed trip JSON and distance, then advances the main looper clock with
 * idleFor. Deadlines are probed one millisecond before and at the due time, so a delay that is off
 * by one fails. Music players are caught by AppTest's MediaPlayer create listener. The video's end
 * is fired by calling the shadow VideoView's completion listener.
 */
package com.vellalia.lorvetelevision

import android.view.View
import android.widget.ImageView
import android.widget.VideoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer.State

class ScreensTest : AppTest() {
    /**
     * image_url is a single space, so the photo must fall back to no_profile.
     */
    private val trip = """{"name":"Budi","driver":{"name":"Agus","image_url":" "},"car":{"name":"Alphard"},
        "destination":"Bundaran HI","pickup_lat":-6.1256,"pickup_lng":106.6559,"destination_lat":-6.195,"destination_lng":106.823}"""
    private val distance = "20.0 km • 40 mins"

    @Test
    fun startShowsContainerAndIgnoresBack() {
        // A back press must neither finish the activity nor hide the container.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(activity.findViewById<View>(R.id.main_browse_fragment).isShown)
    }

    @Test
    fun welcomeGreetsGuestStartsMusicThenOpensSummary() {
        show(SplashFragment(), trip, distance)
        assertEquals("Budi", text(R.id.text_name))
        // single() also asserts that exactly one player was created.
        assertTrue(players.single().isPlaying && players.single().isLooping)

        idleFor(15_000)
        assertOpened<HomeFragment>(trip, distance)
    }

    @Test
    fun welcomeSaysGuestForDataThatIsNotJson() {
        show(SplashFragment(), "not json")
        assertEquals("Guest", text(R.id.text_name))
    }

    @Test
    fun summaryFillsTextsWithFallbacksThenOpensCabinGuideAfter13s() {
        // The top-level name is blank, so the guest falls back to customer.name with "Mr." in
        // front. The empty driver name and the absent fields show "-".
        val data = """{"name":" ","customer":{"name":"Sari"},"driver":{"name":""},"destination":"Bundaran HI"}"""
        show(HomeFragment(), data)
        assertEquals(listOf("Mr. Sari", "-", "-", "Bundaran HI", "-"),
            listOf(R.id.guest, R.id.captain_name, R.id.tv_unit_info, R.id.tv_journey_car_info, R.id.tv_distance).map { text(it) })

        // At 12,999 ms the summary is still shown. The 13,000th ms opens the cabin guide with
        // distance "", since none was passed.
        idleFor(12_999)
        assertTrue(screen is HomeFragment)
        idleFor(1)
        assertOpened<CabinControlGuide>(data, "")
    }

    @Test
    fun summaryWithoutDataFillsNothingAndStays() {
        // With empty data the test expects no texts and no timed hand-off, even after 30 s.
        show(HomeFragment(), "")
        idleFor(30_000)
        assertTrue(screen is HomeFragment)
        assertEquals("", text(R.id.guest))
    }

    @Test
    fun summaryShowsNoProfileForBlankPhotoUrl() {
        show(HomeFragment(), trip)
        val photo = activity.findViewById<ImageView>(R.id.iv_crew).drawable
        assertEquals(R.drawable.no_profile, shadowOf(photo).createdFromResId)
    }

    @Test
    fun routeMapDrawsMarkersAndRoad() {
        show(HomeFragment(), trip)
        val map = activity.findViewById<MapView>(R.id.map)
        // idleFor lets delayed work start, and waitUntil covers route work done on other threads.
        idleFor(1000)
        waitUntil("the route") { map.overlays.any { it is Polyline } }
        assertEquals(2, map.overlays.count { it is Marker })
        // the road from the route manager is 5 px wide; the straight line drawn when routing fails, 3 px
        assertEquals(5f, map.overlays.filterIsInstance<Polyline>().single().outlinePaint.strokeWidth)
        // The loader must be hidden once the road is drawn.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.map_loader).visibility)
    }

    @Test
    fun routeMapDrawsNothingForZeroLatitude() {
        // A pickup latitude of 0.0 must give no overlays at all. The extra real sleep lets any
        // work on other threads finish before the check.
        show(HomeFragment(), trip.replace("-6.1256", "0.0"))
        idleFor(2000)
        Thread.sleep(200)
        idleFor(100)
        assertTrue(activity.findViewById<MapView>(R.id.map).overlays.isEmpty())
    }

    @Test
    fun cabinGuideOpensVideoAfter8s() {
        show(CabinControlGuide(), trip, distance)
        idleFor(7_999)
        assertTrue(screen is CabinControlGuide)
        idleFor(1)
        assertOpened<VideoFragment>(trip, distance)
    }

    @Test
    fun videoOpensDosAndDontsWhenItEnds() {
        show(VideoFragment(), trip, distance)
        val video = activity.findViewById<VideoView>(R.id.video_view)
        assertTrue(video.isPlaying)
        // The shadow VideoView never plays to its end, so completion is fired by hand. idleFor(1)
        // then runs the fragment transaction, which commit posts to the looper.
        shadowOf(video).onCompletionListener.onCompletion(null)
        idleFor(1)
        assertOpened<DoItFragment>(trip, distance)
    }

    @Test
    fun screensLeftWithHomeGoOnWhenTheAppIsBack() {
        // Each triple holds a screen, the delay after which it moves on, and the screen it must
        // hand over to.
        for ((left, wait, next) in listOf(Triple(SplashFragment(), 15_000L, HomeFragment::class.java),
                Triple(CabinControlGuide(), 8_000L, VideoFragment::class.java), Triple(DoItFragment(), 12_000L, SplashFragment::class.java))) {
            show(left, trip, distance)
            // The deadline passes while the app is in the background, yet the screen must stay the
            // same instance.
            app.pause().stop()
            idleFor(wait)
            assertSame(left, screen)
            // Back in the foreground, the held hand-off must run on the next tick.
            app.restart().resume()
            idleFor(1)
            assertEquals(next, screen?.javaClass)
        }
    }

    @Test
    fun dosAndDontsStopsMusicThenWelcomesAgainAfter12s() {
        // Starts music through the activity, so players.first() is its player.
        activity.playBackgroundMusic()
        show(DoItFragment(), trip, distance)
        idleFor(11_999)
        assertTrue(screen is DoItFragment)
        idleFor(1)
        // State.END means the player was released, not just paused.
        assertEquals(State.END, shadowOf(players.first()).state)
        assertOpened<SplashFragment>(trip, distance)
        // The welcome screen also gets "stop" = "true" along with data and distance.
        assertEquals("true", arg("stop"))
    }
}
