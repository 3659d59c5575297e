/*
 * Keeps the rider's merge filters on the device (SharedPreferences "radar_filter_prefs"): the
 * enabled delivery categories, the category merging policy and the vehicle's cargo profile. Each
 * is stored by its enum's own id; unknown or missing ids come back as the enums' fallbacks.
 */
package com.example

import android.content.Context

object FilterPreferencesManager {
    private const val PREFS = "radar_filter_prefs"
    private const val KEY_CATEGORIES = "enabled_categories"
    private const val KEY_POLICY = "category_merging_policy"
    private const val KEY_VEHICLE = "vehicle_cargo_profile"

    data class FilterCriteria(
        val enabledCategories: Set<RideDeliveryCategory> = RideDeliveryCategory.entries.toSet(),
        val categoryMergingPolicy: CategoryMergingPolicy = CategoryMergingPolicy.SMART_COMPATIBLE,
        val vehicleCargoProfile: VehicleCargoProfile = VehicleCargoProfile.MOTO_COM_BAU
    )

    fun getSavedCriteria(context: Context): FilterCriteria {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return FilterCriteria(
            enabledCategories = RideDeliveryCategory.deserializeSet(prefs.getString(KEY_CATEGORIES, null)),
            categoryMergingPolicy = CategoryMergingPolicy.fromId(prefs.getString(KEY_POLICY, null).orEmpty()),
            vehicleCargoProfile = VehicleCargoProfile.fromId(prefs.getString(KEY_VEHICLE, null))
        )
    }

    fun saveCriteria(context: Context, criteria: FilterCriteria) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_CATEGORIES, RideDeliveryCategory.serializeSet(criteria.enabledCategories))
            .putString(KEY_POLICY, criteria.categoryMergingPolicy.id)
            .putString(KEY_VEHICLE, criteria.vehicleCargoProfile.id)
            .apply()
    }
}
