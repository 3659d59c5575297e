/*
 * Immutable battery, temperature and auto-enable settings for a display mode; the defaults start
 * inactive, with battery at 85 above its threshold of 20.
 */
package com.example

data class UltraOledState(
    val isOledModeActive: Boolean = false,
    val autoEnableOnLowBattery: Boolean = true,
    val lowBatteryThreshold: Int = 20, // Limite crítico em porcentagem
    val currentBatteryPercent: Int = 85,
    val batteryTemperatureCelsius: Double = 32.4,
    val isThermalThrottlingWarning: Boolean = false,
    val autoEnableOnOverheating: Boolean = true
)
