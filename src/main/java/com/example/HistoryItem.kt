/*
 * One accepted trip in the shift history, with its labels already formatted for display.
 */
package com.example

import androidx.compose.ui.graphics.Color

data class HistoryItem(
    val app: String,
    val color: Color,
    val restaurant: String,
    val amount: Double,
    val time: String,
    val distance: String
)
