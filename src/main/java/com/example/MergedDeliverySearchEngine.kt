/*
 * Turns the offer stacks the app's server sends into radar offers: each stack's id, app,
 * restaurant, value and distance become a RadarOffer, which judges and classifies itself.
 */
package com.example

import org.json.JSONObject

object MergedDeliverySearchEngine {
    /** A missing field reads as empty text or zero, so a bare stack still gives an offer. */
    fun mapBackendStackToRadarOffer(stackJson: JSONObject): RadarOffer = RadarOffer(
        id = stackJson.optString("id"),
        appName = stackJson.optString("appName", "App"),
        restaurant = stackJson.optString("restaurant"),
        value = stackJson.optDouble("value", 0.0),
        distanceKm = stackJson.optDouble("distanceKm", 0.0)
    )
}
