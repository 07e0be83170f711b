package com.vellalia.lorvetelevision

object CAR {
    /**
     * A const val, so the value is inlined into callers at compile time.
     */
    const val CAR_ID = "1" //your car ID
}
