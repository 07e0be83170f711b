/*
 * Runs a full-screen TV activity that, once a network is available, fetches trip data, asks the
 * Google Distance Matrix service for the driving distance and time between the pickup and
 * destination coordinates, and then shows SplashFragment with both results as arguments. A single
 * Volley queue carries the trip, kiosk-settings and version-check requests. A failed trip request
 * is tried again after 5 seconds, and isFetching keeps only one trip request in flight. A
 * main-looper handler re-reads the kiosk settings every minute to switch between hidden and
 * visible system bars. The splash switch waits for onResume when fragment state is already saved,
 * and onDestroy stops the timer, the network callback, the queue and the music player.
 */
package com.vellalia.lorvetelevision

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import kotlin.concurrent.thread
import org.json.JSONObject
import java.net.URL

class MainActivity : FragmentActivity() {
    /**
     * Records which bar mode was applied last; enableKioskFullscreen sets it and disableKioskMode
     * clears it.
     */
    private var isKioskModeActive = true

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself after every run, so one call to run() starts a settings poll every 60000 ms
     * on the main thread until onDestroy removes the pending post.
     */
    private val kioskCheckRunnable = object : Runnable {
        override fun run() {
            syncKioskSettings()
            handler.postDelayed(this, 60000) // 1 menit sekali
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    /**
     * Raw JSON text of the last trip response; while it is empty, every onAvailable event starts a
     * new fetch.
     */
    var DATA: String = ""
    /**
     * Joined distance and duration text from Distance Matrix; it stays empty when that lookup
     * fails or returns no OK element.
     */
    var DISTANCE: String = ""
    private var isFetching = false // Proteksi agar tidak double request
    private val queue by lazy { Volley.newRequestQueue(this) } // one queue, and its threads, for every request
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Set when navigateToSplash is reached after the state was saved, so that onResume can run the
     * navigation again.
     */
    private var splashOnResume = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupNetworkMonitoring()
        // Calling run() directly runs the first settings sync now instead of one minute later.
        kioskCheckRunnable.run()

        // The version check runs only on a fresh start, not when the activity is recreated with
        // saved state.
        if (savedInstanceState == null) {
            checkUpdate()
        }
        // An enabled callback that does nothing consumes every back press, so back never finishes
        // the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Tombol kembali sengaja diabaikan
            }
        })
    }

    private fun setupNetworkMonitoring() {
        val connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Event Listener CALLBACK jaringan
        val networkCallback = object : ConnectivityManager.NetworkCallback() {

            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread, so the toast and the fetch are
                // posted to the UI thread, where the Volley listeners that touch isFetching also
                // run.
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "Koneksi Terhubung", Toast.LENGTH_SHORT)
                        .show()

                    // Jika data masih kosong dan tidak sedang proses fetch, mulai ambil data
                    if (DATA.isEmpty()) {
                        // Once DATA holds a response, reconnects no longer refetch; a fetch that
                        // is still pending is blocked by isFetching inside fetchTripData.
                        fetchTripData()
                    }
                }
            }

            override fun onLost(network: Network) {
                runOnUiThread {
                    Toast.makeText(
                        this@MainActivity,
                        "Koneksi Terputus. Menunggu Sinyal...",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }

        // Versi SDK sesuai sekarang
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On N and above this follows the system default network; older versions watch
            // networks that match a default NetworkRequest instead.
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
        } else {
            connectivityManager.registerNetworkCallback(
                NetworkRequest.Builder().build(),
                networkCallback
            )
        }
        // Kept so that onDestroy can unregister the same callback object.
        this.networkCallback = networkCallback
    }

    private fun fetchTripData() {
        if (isFetching) return
        isFetching = true

        val jsonObjectRequest = object : JsonObjectRequest(
            Request.Method.GET, ApiEndpoints.TRIP_INFO, null,
            Response.Listener { response ->
                Log.e("RESPONSE", response.toString())
                // Cleared before parsing, so a parse exception cannot leave the guard stuck at
                // true.
                isFetching = false
                try {
                    DATA = response.toString()
                    // Missing coordinates fall back to 0.0, so the distance lookup still runs,
                    // with 0.0,0.0 for that point.
                    val pickupLat = response.optDouble("pickup_lat", 0.0)
                    val pickupLng = response.optDouble("pickup_lng", 0.0)
                    val destLat = response.optDouble("destination_lat", 0.0)
                    val destLng = response.optDouble("destination_lng", 0.0)

                    // Points are passed as "lat:lng", for example "1.5:2.5", and getDistanceMatrix
                    // turns the colon into a comma.
                    getDistanceMatrix("$pickupLat:$pickupLng", "$destLat:$destLng")
                } catch (e: Exception) {
                    Log.e("DATA_ERROR", e.message ?: "JSON Error")
                }
            },
            Response.ErrorListener { error ->
                isFetching = false
                // Each failure posts one more attempt, so retries go on every 5 seconds until a
                // request succeeds.
                Log.e("VOLLEY_ERROR", "Gagal ambil data, mencoba lagi dalam 5 detik...")
                // tunggu 5 detik
                handler.postDelayed({
                    fetchTripData()
                }, 5000)
            }) {
            // Adds these two headers to every trip request.
            override fun getHeaders(): MutableMap<String, String> = hashMapOf(
                "User-Agent" to "Mozilla/5.0",
                "Accept" to "application/json"
            )
        }

        // Tambahkan Timeout agar tidak hanging tanpa batas
        jsonObjectRequest.retryPolicy = DefaultRetryPolicy(
            15000,
            3,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        )

        // With the policy above, Volley makes up to four attempts (the first plus 3 retries),
        // starting at a 15000 ms timeout that grows with the backoff multiplier, before the error
        // listener runs.
        queue.add(jsonObjectRequest)
    }

    private fun getDistanceMatrix(origin: String, destination: String) {
        val apiKey = Key.TOKEN_API
        // Distance Matrix expects "lat,lng", so "1.5:2.5" becomes "1.5,2.5".
        val formattedOrigin = origin.replace(":", ",")
        val formattedDestination = destination.replace(":", ",")
        val urlString =
            "https://maps.googleapis.com/maps/api/distancematrix/json?origins=$formattedOrigin&destinations=$formattedDestination&mode=driving&key=$apiKey"

        // URL.readText blocks, so the lookup runs on its own thread, which is started at once.
        thread(start = true, priority = Thread.MAX_PRIORITY) {
            try {
                val response = URL(urlString).readText()
                val jsonObj = JSONObject(response)
                val rows = jsonObj.optJSONArray("rows")

                // With one origin and one destination, only the first row and its first element
                // are read.
                if (rows != null && rows.length() > 0) {
                    val elements = rows.getJSONObject(0).getJSONArray("elements")
                    val el = elements.getJSONObject(0)

                    // Any other status, for example ZERO_RESULTS, leaves DISTANCE unchanged.
                    if (el.getString("status") == "OK") {
                        val distanceText = el.getJSONObject("distance").getString("text")
                        val durationText = el.getJSONObject("duration").getString("text")
                        // Produces text such as "12 km • 20 mins".
                        DISTANCE = "$distanceText • $durationText"
                    }
                }
            } catch (e: Exception) {
                // Network and parse errors are only logged; the finally block still moves on to
                // the splash screen.
                Log.e("MAPS_ERROR", e.message.toString())
            } finally {
                // Tetap pindah ke Splash walaupun Maps gagal agar aplikasi tidak "stuck"
                runOnUiThread { navigateToSplash() }
            }
        }
    }

    private fun navigateToSplash() {
        // The post from the lookup thread can arrive after the activity has begun finishing, so in
        // that case nothing is shown.
        if (isFinishing || isDestroyed) return
        // Once the state is saved (Home pressed), the welcome screen waits for onResume
        if (supportFragmentManager.isStateSaved) { splashOnResume = true; return }
        // Cleared here so that a later onResume does not replace the splash screen a second time.
        splashOnResume = false

        val splashFragment = SplashFragment()
        val bundle = Bundle().apply {
            // SplashFragment reads the guest name from this raw JSON and passes both strings on to
            // HomeFragment.
            putString("data", DATA)
            putString("distance", DISTANCE)
        }
        splashFragment.arguments = bundle

        supportFragmentManager.beginTransaction()
            .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
            .replace(R.id.main_browse_fragment, splashFragment)
            .commitAllowingStateLoss() // Lebih aman di TV agar tidak Crash saat aplikasi di-pause
    }

    private fun openWifiSettings() {
        try {
            startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        } catch (e: Exception) {
            // If no activity handles the Wi-Fi settings intent, the general settings screen is
            // opened instead.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }

    private fun syncKioskSettings() {
        val request = JsonObjectRequest(Request.Method.GET, ApiEndpoints.KIOSK_SETTINGS, null,
            { response ->
                val mode = response.optString("mode")
                // Only the exact value "devops" shows the bars; any other value, or a missing
                // field, which optString returns as an empty string, goes fullscreen.
                if (mode == "devops") {
                    disableKioskMode()
                } else {
                    enableKioskFullscreen()
                }
            },
            {
                // A failed settings request also falls back to fullscreen, so the poll never
                // leaves the bars visible because of an error.
                enableKioskFullscreen()
            })
        queue.add(request)
    }

    // ===============================
    // KIOSK MODE (CUMA FULLSCREEN)
    // ===============================
    private fun enableKioskFullscreen() {
        isKioskModeActive = true

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Content is laid out behind the bars, and a swipe shows them only for a moment before
            // they hide again.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Below R, the same effect comes from the immersive-sticky system UI flags.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        }
    }

    // ===============================
    // DEVOPS MODE
    // ===============================
    private fun disableKioskMode() {
        isKioskModeActive = false

        // Tampilkan kembali navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Undoes the fullscreen layout, so content fits inside the bars again and the bars
            // stay shown.
            window.setDecorFitsSystemWindows(true)
            window.insetsController?.show(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }
    }

    private fun checkUpdate() {
        val request = JsonObjectRequest(Request.Method.GET, ApiEndpoints.APP_VERSION, null, { response ->
            val latestVersion = response.optInt("version_code", 0)
            // On P and above, toInt keeps the low 32 bits of longVersionCode, which hold the plain
            // versionCode.
            val currentVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
            else
                @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0).versionCode

            // For example, a server value of 12 against an installed 11 opens download_url; an
            // equal, lower or missing (0) value does nothing, and request errors are ignored.
            if (latestVersion > currentVersion) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(response.optString("download_url")))

                startActivity(intent)
            }
        }, {})
        queue.add(request)
    }

    fun playBackgroundMusic() {
        // Creates one looping player on first use; later calls neither recreate it nor restart it
        // while it is playing.
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(this, R.raw.music)
            mediaPlayer?.isLooping = true
        }
        if (mediaPlayer?.isPlaying == false) {
            mediaPlayer?.start()
        }
    }

    fun stopBackgroundMusic() {
        // Releasing the player and setting it to null makes the next playBackgroundMusic build a
        // fresh one.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onResume() {
        super.onResume()
        // Finishes a splash navigation that was put off while the state was saved.
        if (splashOnResume) navigateToSplash()
    }

    override fun onDestroy() {
        // Stops the kiosk poll, unregisters the network callback, stops the queue and releases the
        // player before the superclass teardown.
        handler.removeCallbacks(kioskCheckRunnable)
        networkCallback?.let { (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        queue.stop()
        stopBackgroundMusic()
        super.onDestroy()
    }
}
