/*
 * Holds the key that getDistanceMatrix appends to each Distance Matrix request URL.
 */
package com.vellalia.lorvetelevision

object Key {
    const val TOKEN_API = "YOUR_MAPS_API_KEY"
}
