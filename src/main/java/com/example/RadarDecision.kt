/*
 * Two-way decision serialized as its lowercase name: ACCEPT gives "accept".
 */
package com.example

enum class RadarDecision {
    ACCEPT, DECLINE;

    fun getSerializedName(): String = name.lowercase()
}
