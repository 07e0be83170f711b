// Stand-in for osmbonuspack's routing (served by no reachable registry), compiled into the app: no routing engine
// is asked; the road runs straight through the given waypoints. Only the members that HomeFragment calls.
package org.osmdroid.bonuspack.routing

import android.content.Context
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

class Road(waypoints: ArrayList<GeoPoint>) {
    @JvmField val mRouteHigh: ArrayList<GeoPoint> = ArrayList(waypoints)
    /** OK for a road of two or more points, else -1 (invalid). */
    @JvmField val mStatus: Int = if (mRouteHigh.size >= 2) STATUS_OK else -1

    companion object {
        const val STATUS_OK = 0
    }
}

abstract class RoadManager {
    abstract fun getRoad(waypoints: ArrayList<GeoPoint>): Road

    companion object {
        @JvmStatic
        fun buildRoadOverlay(road: Road): Polyline = Polyline().apply { setPoints(road.mRouteHigh) }
    }
}

class OSRMRoadManager(context: Context, userAgent: String) : RoadManager() {
    override fun getRoad(waypoints: ArrayList<GeoPoint>): Road = Road(waypoints)
}
