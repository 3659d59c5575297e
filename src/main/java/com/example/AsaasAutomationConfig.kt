/*
 * Bundles a webhook URL, a messaging API URL, key and instance name, an APK download URL and two
 * automation toggles.
 */
package com.example

/**
 * All fields have defaults, so it builds with no arguments; copy() changes one setting.
 */
data class AsaasAutomationConfig(
    val vpsWebhookUrl: String = "http://seu-ip-vps:8000/webhook/asaas",
    val evolutionApiUrl: String = "https://evolution-api.example",
    val evolutionApiKey: String = "SUA_EVOLUTION_API_KEY",
    val evolutionInstanceName: String = "jarvis_whatsapp",
    val isAutoWelcomeEnabled: Boolean = true,
    val isRetentionRulesEnabled: Boolean = true,
    val autoApkDownloadUrl: String = "https://apk-download.example"
)
