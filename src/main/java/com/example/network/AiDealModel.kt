/*
 * One deal record from JSON; value_reais defaults to 19.90 and closed_by to a fixed label, and
 * phone, name, status and timestamp to empty text. With every field defaulted Kotlin gives the
 * class a no-argument constructor, so Gson keeps these defaults for fields a reply omits.
 */
package com.example.network

import com.google.gson.annotations.SerializedName

data class AiDealModel(
    @SerializedName("phone") val phone: String = "",
    @SerializedName("name") val name: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("value_reais") val valueReais: Double = 19.90,
    @SerializedName("closed_by") val closedBy: String = "IA Autônoma (Sem intervenção)",
    @SerializedName("timestamp") val timestamp: String = ""
)
