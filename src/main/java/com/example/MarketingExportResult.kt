/*
 * Outcome of a marketing export: the file and totals on success, or an error message otherwise.
 */
package com.example

import java.io.File

data class MarketingExportResult(
    val success: Boolean,
    val file: File? = null,
    val rowCount: Int = 0,
    val summaryProfit: Double = 0.0,
    val summaryKm: Double = 0.0,
    val avgRatePerKm: Double = 0.0,
    val errorMessage: String? = null
)
