/*
 * Demo mode's source of offers: each call makes a new offer from one of the partner apps, with a
 * restaurant, distance and value drawn at random within everyday ranges.
 */
package com.example

import kotlin.random.Random

object LiveDispatchSimulator {
    private val apps = listOf("iFood", "Rappi", "Uber Eats", "99Food")
    private val restaurants = listOf(
        "Pizzaria Bella Massa", "Burger King Paulista", "Drogasil Consolação",
        "Sushi Yama", "Carrefour Express", "Padaria Real"
    )
    private var counter = 0

    fun generateNextOffer(): RadarOffer {
        counter++
        val distanceKm = Math.round(Random.nextDouble(0.8, 8.0) * 10) / 10.0
        val value = Math.round((5.0 + distanceKm * Random.nextDouble(0.8, 3.5)) * 100) / 100.0
        return RadarOffer(
            id = "demo_${System.currentTimeMillis()}_$counter",
            appName = apps.random(),
            restaurant = restaurants.random(),
            value = value,
            distanceKm = distanceKm
        )
    }
}
