/*
 * Keeps a local crash log: once initialized, every uncaught exception is written with its thread,
 * time and stack trace to a file under filesDir/crash_logs before the previous handler runs.
 * clearLocalCrashLogs deletes those files (account deletion wipes them with the rest).
 */
package com.example

import android.content.Context
import android.util.Log
import java.io.File

object GlobalCrashReporter {
    private const val CRASH_DIR = "crash_logs"
    private var isInitialized = false

    fun initialize(context: Context) {
        if (isInitialized) return
        isInitialized = true
        val dir = File(context.applicationContext.filesDir, CRASH_DIR)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                dir.mkdirs()
                File(dir, "crash_${System.currentTimeMillis()}.txt")
                    .writeText("thread=${thread.name}\n${Log.getStackTraceString(error)}")
            } catch (e: Exception) {
                Log.e("GlobalCrashReporter", "Falha ao gravar log de crash", e)
            }
            previous?.uncaughtException(thread, error)
        }
    }

    fun clearLocalCrashLogs(context: Context) {
        File(context.applicationContext.filesDir, CRASH_DIR).deleteRecursively()
    }
}
