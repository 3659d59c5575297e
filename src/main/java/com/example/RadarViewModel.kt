/*
 * Holds whether the radar is on, starting off, and exposes this read-only as a StateFlow for
 * collectors; toggleRadar flips the private mutable value. It follows
 * RadarKeepAliveForegroundService.isRadarMonitoringActive, so a pause or resume from the
 * notification shows here too.
 */
package com.example

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class RadarViewModel : ViewModel() {
    private val _isRadarActive = MutableStateFlow(false)
    
    /**
     * Indica se o sistema de varredura e inteligência do radar está ligado ou em standby.
     */
    val isRadarActive: StateFlow<Boolean> = _isRadarActive.asStateFlow()

    init {
        viewModelScope.launch {
            RadarKeepAliveForegroundService.isRadarMonitoringActive.collect { _isRadarActive.value = it }
        }
    }

    /**
     * Inverte o estado do radar.
     */
    fun toggleRadar() {
        _isRadarActive.value = !_isRadarActive.value
    }
}
