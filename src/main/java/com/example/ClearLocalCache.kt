/*
 * Wipes all cached radar data through the repository, then confirms with a short toast once
 * clearing returns.
 */
package com.example

import android.content.Context
import android.widget.Toast
import com.example.radar.data.RadarCacheRepository

suspend fun clearLocalCache(
    repository: RadarCacheRepository,
    context: Context,
) {
    repository.clearAllCache()
    Toast.makeText(context, "Cache local Room limpo!", Toast.LENGTH_SHORT).show()
}
