package com.example

/**
 * Plano estratégico individual de tráfego orgânico.
 */
data class OrganicTrafficStrategy(
    val id: String,
    val channel: String,
    val title: String,
    val format: String,
    val hookText: String,       // Hook criativo
    val scriptOrCopy: String,
    val callToAction: String,
    val bestTimeToPost: String,
    val hashtags: List<String>
)
