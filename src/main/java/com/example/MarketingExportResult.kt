/*
 * Outcome of a marketing export: the file and totals on success, or an error message otherwise.
 */
package com.example

import java.io.File

data class MarketingExportResult(
    val success: Boolean,
    val file: File? = null,
    val recordsCount: Int = 0,
    val totalProfitBrl: Double = 0.0,
    val totalDistanceKm: Double = 0.0,
    val averageRatePerKm: Double = 0.0,
    val errorMessage: String? = null
)
