/*
 * Gives the rider's referral code, quoted in the milestone notifications: made once from a random
 * id and kept in private SharedPreferences, so every message carries the same code.
 */
package com.example

import android.content.Context
import java.util.UUID

object ViralMarketingShareManager {
    private const val PREFS_NAME = "jarvis_viral_share_prefs"
    private const val KEY_REFERRAL_CODE = "key_referral_code"

    fun getReferralCode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.getString(KEY_REFERRAL_CODE, null)?.let { return it }
        val code = "PILOTO-" + UUID.randomUUID().toString().replace("-", "").take(6).uppercase()
        prefs.edit().putString(KEY_REFERRAL_CODE, code).apply()
        return code
    }
}
