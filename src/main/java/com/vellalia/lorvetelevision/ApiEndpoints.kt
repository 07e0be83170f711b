/*
 * Holds the app's endpoint strings as compile-time constants. TRIP_INFO and BASE_URL are built by
 * concatenating onto PATH_URL, and TRIP_INFO ends with CAR.CAR_ID as its car_id value.
 */
package com.vellalia.lorvetelevision

object ApiEndpoints {
   const val  PATH_URL                  ="https://api.tripboard.example"
    const val  BASE_URL_APLIKASI        ="https://updates.screenapp.example/"
    const val  KIOSK_SETTINGS        ="https://updates.screenapp.example/?action=kiosk_settings"
    const val  APP_VERSION         ="https://updates.screenapp.example/?action=check_update"
    const val  TRIP_INFO                =PATH_URL+"/api/v1/public/main-content?car_id="+CAR.CAR_ID
    const val  BASE_URL                 =PATH_URL+"/api/v1/public/"
}
