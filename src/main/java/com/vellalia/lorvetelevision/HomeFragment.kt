/*
 * Fills a trip summary screen from a JSON string argument, loads the driver photo with Coil, draws
 * the pickup-to-destination route on an osmdroid map, and after 13 seconds hands the same data to
 * CabinControlGuide. onCreateView sets process-wide osmdroid limits before inflating. Routing runs
 * on a plain thread through OSRM and posts back to the UI thread, falling back to a straight line.
 * _binding doubles as the sign that the view still exists, and onDestroyView clears it along with
 * the pending transition.
 */
package com.vellalia.lorvetelevision

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import org.json.JSONObject
import org.osmdroid.bonuspack.routing.OSRMRoadManager
import org.osmdroid.bonuspack.routing.Road
import org.osmdroid.bonuspack.routing.RoadManager
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline

class HomeFragment : Fragment() {
    /**
     * The routing callback checks this for null to tell whether onDestroyView has already run.
     */
    private var _binding: View? = null
    private lateinit var map: MapView
    private lateinit var loader: ProgressBar

    private lateinit var iv_crew: ImageView
    // Gérer les transitions sans lifecycleScope
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroyView can cancel the 13-second transition.
     */
    private var transitionRunnable: Runnable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext().applicationContext

        // Configuration légère d'osmdroid
        Configuration.getInstance().apply {
            // Loads osmdroid's saved settings before the limits below overwrite them;
            // Configuration is a singleton, so these values apply to every map in the process.
            load(ctx, ctx.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
            setCacheMapTileCount(8)
            // 20 * 1024 * 1024 = 20,971,520 bytes of on-disk tile cache.
            setTileFileSystemCacheMaxBytes(20 * 1024 * 1024L) // Limite 20Mo
            // fetchAndDrawRoute reads this value back as the user agent for OSRM.
            userAgentValue = ctx.packageName
        }

        _binding = inflater.inflate(R.layout.fragment_custom, container, false)
        return _binding!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) { super.onViewCreated(view, savedInstanceState)
        map = requireView().findViewById(R.id.map)
        loader = requireView().findViewById(R.id.map_loader)
        iv_crew = requireView().findViewById(R.id.iv_crew)
        setupLowEndMapSettings()

        val res = arguments?.getString("data") ?: ""
        val distance = arguments?.getString("distance") ?: ""

        // An empty data argument fills nothing, draws no route and schedules no transition, so the
        // screen stays put.
        if (res.isNotEmpty()) {
            try {
                val json = JSONObject(res)
                val car = json.optJSONObject("car") ?: JSONObject()
                val driver = json.optJSONObject("driver") ?: JSONObject()

                // Nom client
                val resName = json.optString("name", "").trim()
                Log.e("res",driver.toString())
                // Falls back from top-level name to customer.name to "Guest"; ifEmpty also covers
                // a name present but empty, so {"customer":{"name":""}} gives "Guest".
                val customer_name = (if (resName.isNotEmpty())
                    resName
                else json.optJSONObject("customer")?.optString("name", "Guest") ?: "Guest").ifEmpty { "Guest" }

                // UI
                view.findViewById<TextView>(R.id.guest).text = "Mr. ${customer_name}"
                // ifEmpty handles a key present with an empty string, which optString returns as
                // is instead of the fallback.
                view.findViewById<TextView>(R.id.captain_name).text = driver.optString("name", "-").ifEmpty { "-" }
                view.findViewById<TextView>(R.id.tv_unit_info).text = car.optString("name", "-").ifEmpty { "-" }
                view.findViewById<TextView>(R.id.tv_journey_car_info).text = json.optString("destination", "-").ifEmpty { "-" }
                view.findViewById<TextView>(R.id.tv_distance).text = distance.ifEmpty { "-" }


                // --- LOGIQUE COIL ---
                val url = driver.optString("image_url", "").trim()

                // A blank or missing image_url skips Coil and shows no_profile at once.
                if (url.isNotEmpty()) {
                    // On utilise l'ImageLoader global
                    val imageLoader = Coil.imageLoader(iv_crew.context)

                    Log.e("url",url)
                    // Coil sets the image on iv_crew itself on success, so only onError does work,
                    // swapping a failed load for no_profile.
                    val request = ImageRequest.Builder(iv_crew.context)
                        .data(url)
                        .target(iv_crew)
                        .crossfade(true)
                        .listener(object : ImageRequest.Listener {
                            override fun onStart(request: ImageRequest) {}
                            override fun onCancel(request: ImageRequest) {}
                            override fun onError(request: ImageRequest, result: ErrorResult) {
                                // Si l'image ne se charge pas, on met l'image par défaut
                                iv_crew.setImageResource(R.drawable.no_profile)
                            }
                            override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
                        })
                        .build()

                    imageLoader.enqueue(request)

                } else {
                    // S'il n'y a pas d'URL du tout, on met l'image par défaut direct
                    iv_crew.setImageResource(R.drawable.no_profile)
                }
                // --------------------------------------

                // Démarrage Map après 1s
                val startLat = json.optDouble("pickup_lat", 0.0)
                val startLng = json.optDouble("pickup_lng", 0.0)
                val endLat = json.optDouble("destination_lat", 0.0)
                val endLng = json.optDouble("destination_lng", 0.0)

                // Missing coordinates default to 0.0. The one-second delay is posted on the map
                // view, and isAdded stops the work if the fragment has left by then.
                map.postDelayed({
                    if (!isAdded) return@postDelayed
                    fetchAndDrawRoute(startLat, startLng, endLat, endLng)
                }, 1000)

                // Transition automatique après 13s écran
                scheduleTransition(res, distance)

            } catch (e: Exception) {
                // A parse error here also skips scheduleTransition, so the screen does not advance
                // on its own.
                Log.e("ERROR",e.toString())
                loader.visibility = View.GONE
            }
        }
    }

    private fun setupLowEndMapSettings() {
        map.setTileSource(TileSourceFactory.MAPNIK)
        // With touch and zoom controls off, the map shows only the area the code zooms to.
        map.setMultiTouchControls(false)
        map.setBuiltInZoomControls(false)

        // Rendu logiciel de la carte
        map.setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Tuiles en niveaux de gris inversés
        val matrix = ColorMatrix().apply {
            // Saturation 0 turns each pixel grey, then the second matrix maps each channel c to
            // 255 - c with alpha unchanged; for example, a grey of 200 becomes 55, giving dark
            // tiles with light features.
            setSaturation(0f)
            postConcat(ColorMatrix(floatArrayOf(
                -1f, 0f, 0f, 0f, 255f,
                0f, -1f, 0f, 0f, 255f,
                0f, 0f, -1f, 0f, 255f,
                0f, 0f, 0f, 1f, 0f
            )))
        }
        // Only the tiles overlay is filtered, so markers and route lines keep their colours.
        map.overlayManager.tilesOverlay.setColorFilter(ColorMatrixColorFilter(matrix))
    }

    private fun fetchAndDrawRoute(sLat: Double, sLng: Double, eLat: Double, eLng: Double) {
        // Only the latitudes are checked. A 0.0 latitude at either end returns before any marker
        // is added, and the loader stays visible.
        if (sLat == 0.0 || eLat == 0.0) return

        val start = GeoPoint(sLat, sLng)
        val end = GeoPoint(eLat, eLng)

        // Markers are added before routing starts, so they appear even if the request fails.
        map.overlays.add(createCustomMarker(start))
        map.overlays.add(createCustomMarker(end))

        Thread {
            // On capture l'UserAgent et le contexte de manière sûre
            val appCtx = context?.applicationContext ?: return@Thread
            val ua = Configuration.getInstance().userAgentValue

            try {
                val roadManager = OSRMRoadManager(appCtx, ua)
                val waypoints = arrayListOf(start, end)
                // getRoad makes a blocking network request, which is why this runs off the main
                // thread.
                val road = roadManager.getRoad(waypoints)

                // A null activity drops the result; inside, isAdded and _binding confirm the view
                // still exists.
                activity?.runOnUiThread {
                    // SÉCURITÉ : Si le fragment n'est plus affiché ou détruit, on annule
                    if (!isAdded || _binding == null) return@runOnUiThread

                    loader.visibility = View.GONE

                    // Any status other than STATUS_OK falls back to a straight line between the
                    // two points.
                    if (road.mStatus == Road.STATUS_OK) {
                        val roadOverlay = RoadManager.buildRoadOverlay(road)

                        // Trait fin sans anti-aliasing
                        roadOverlay.outlinePaint.apply {
                            color = Color.parseColor("#AE2448")
                            strokeWidth = 5f
                            isAntiAlias = false // On désactive l'anti-aliasing
                        }

                        // On ajoute l'overlay et on recentre
                        map.overlays.add(roadOverlay)
                        // Fits the full route shape with 100 px of padding and no animation.
                        val box = BoundingBox.fromGeoPoints(road.mRouteHigh)
                        map.zoomToBoundingBox(box, false, 100)
                    } else {
                        drawStraightLine(start, end)
                    }

                    // forceRefresh uniquement à la fin
                    map.invalidate()
                }
            } catch (e: Exception) {
                // Any exception, network failures included, ends in the same straight-line
                // fallback.
                activity?.runOnUiThread {
                    if (isAdded) drawStraightLine(start, end)
                }
            }
        }.start()
    }

    private fun drawStraightLine(start: GeoPoint, end: GeoPoint) {
        if (!isAdded) return // Sécurité supplémentaire

        val line = Polyline().apply {
            setPoints(arrayListOf(start, end))
            outlinePaint.color = Color.parseColor("#AE2448")
            outlinePaint.strokeWidth = 3f
        }

        map.overlays.add(line)
        val box = BoundingBox.fromGeoPoints(arrayListOf(start, end))
        // Uses 120 px of padding, and this path hides the loader itself.
        map.zoomToBoundingBox(box, false, 120)

        loader.visibility = View.GONE
        map.invalidate()

    }

    private fun createCustomMarker(point: GeoPoint) = Marker(map).apply {
        position = point
        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
        try {
            // A drawable that is not a BitmapDrawable gives null here, and the marker keeps
            // osmdroid's default icon; exceptions are swallowed the same way.
            val d = ContextCompat.getDrawable(requireContext(), R.drawable.marker) as? BitmapDrawable
            d?.let {
                // 18 dp in pixels; at density 2.0 this gives a 36 x 36 bitmap.
                val size = (18 * resources.displayMetrics.density).toInt()
                val resized = Bitmap.createScaledBitmap(it.bitmap, size, size, true)
                icon = BitmapDrawable(resources, resized)
            }
        } catch (_: Exception) {}
        // Returning true consumes the tap, so no info window opens.
        setOnMarkerClickListener { _, _ -> true }
    }

    private fun scheduleTransition(data: String, dist: String) {
        transitionRunnable = Runnable {
            // A saved state is not deferred here; the transaction commits with state loss as long
            // as the manager is not destroyed.
            if (isAdded && !parentFragmentManager.isDestroyed) {
                parentFragmentManager.beginTransaction()
                    .replace(R.id.main_browse_fragment, CabinControlGuide().apply {
                        arguments = Bundle().apply {
                            putString("data", data)
                            putString("distance", dist)
                        }
                    })

                    .commitAllowingStateLoss()
            }
        }
        // 13000 ms from onViewCreated leaves the route about 12 seconds after its delayed start.
        mainHandler.postDelayed(transitionRunnable!!, 13000)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the in-memory tile cache while paused frees memory; tiles come back from the
        // file cache or the network after onResume.
        map.onPause()
        // On vide le cache des tuiles en mémoire
        map.tileProvider.clearTileCache()
    }

    override fun onResume() { super.onResume(); map.onResume() }


    override fun onDestroyView() {
        // 1. Retire la transition en attente (transitionRunnable de 13s)
        transitionRunnable?.let { mainHandler.removeCallbacks(it) }

        // 2. Libère les ressources de la carte
        map.onDetach()

        // 3. Fait pointer le binding sur null
        _binding = null

        super.onDestroyView()
    }
}
