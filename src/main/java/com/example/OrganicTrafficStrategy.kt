package com.example

/**
 * Plano estratégico individual de tráfego orgânico.
 */
data class OrganicTrafficStrategy(
    val id: String,
    val platform: String,
    val strategyName: String,
    val contentType: String,
    val script: String,       // Hook criativo
    val cta: String,
    val directAffiliateHook: String,
    val bestTimeToPost: String,
    val hashtags: List<String>
)
