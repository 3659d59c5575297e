/*
 * Turns the offer stacks the app's server sends into radar offers: each stack's id, app,
 * restaurant, value and distance become a RadarOffer, which judges and classifies itself.
 * curatedMergedStacks are the merged multi-pickup stacks the app ships with, used when no stacked
 * offer is on the radar; their sub-orders add up to the stack's value.
 */
package com.example

import com.example.radar.ui.theme.App99Yellow
import com.example.radar.ui.theme.IFoodRed
import com.example.radar.ui.theme.RappiOrange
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

    val curatedMergedStacks: List<RadarOffer> = listOf(
        RadarOffer(
            id = "curated_paulista_duo",
            appName = "iFood + Rappi",
            appColor = IFoodRed,
            restaurant = "Outback Shopping Paulista & Pizza Hut Consolação",
            value = 42.0,
            distanceKm = 9.5,
            timeMinutes = 32,
            pickupAddress = "Av. Paulista, 1230 - Bela Vista",
            destinationAddress = "Rua Augusta, 1420 - Consolação",
            isMultiStack = true,
            subOrders = listOf(
                SubDeliveryOrder("iFood", IFoodRed, "Outback Shopping Paulista", 24.5, 5.0, "Av. Paulista, 1230 - Bela Vista", "Rua Augusta, 1420 - Consolação", 18, "Carnes / Grelhados", "Pronto em 12 min"),
                SubDeliveryOrder("Rappi", RappiOrange, "Pizza Hut Consolação", 17.5, 4.5, "Rua da Consolação, 2100", "Alameda Santos, 980 - Jardins", 12, "Pizzaria")
            ),
            waypointRoute = listOf("Outback Shopping Paulista", "Pizza Hut Consolação", "Rua Augusta, 1420", "Alameda Santos, 980")
        ),
        RadarOffer(
            id = "curated_pinheiros_duo",
            appName = "99 Food + iFood",
            appColor = App99Yellow,
            restaurant = "Burger King Pinheiros & Sushi Yama",
            value = 21.0,
            distanceKm = 8.0,
            timeMinutes = 28,
            pickupAddress = "Rua dos Pinheiros, 800 - Pinheiros",
            destinationAddress = "Rua Harmonia, 250 - Vila Madalena",
            isMultiStack = true,
            subOrders = listOf(
                SubDeliveryOrder("99 Food", App99Yellow, "Burger King Pinheiros", 9.0, 3.0, "Rua dos Pinheiros, 800 - Pinheiros", "Rua Harmonia, 250 - Vila Madalena", 4),
                SubDeliveryOrder("iFood", IFoodRed, "Sushi Yama", 12.0, 5.0, "Rua Teodoro Sampaio, 1500", "Rua Aspicuelta, 90 - Vila Madalena", 15, "Japonesa", "Pronto em 10 min")
            ),
            waypointRoute = listOf("Burger King Pinheiros", "Sushi Yama", "Rua Harmonia, 250", "Rua Aspicuelta, 90"),
            pickupLat = -23.5670,
            pickupLng = -46.6930
        )
    )
}
