/*
 * Downloads and installs the update's APK and wires its callbacks to shared state. Progress
 * updates the progress value. Success clears the downloading flag and the pending update. Failure
 * clears the flag and shows the error message in a long toast.
 */
package com.example

import android.content.Context
import android.widget.Toast

suspend fun downloadUpdate(
    context: Context,
    updateInfo: AutoUpdateManager.UpdateInfo,
    updateDownloadProgressState: androidx.compose.runtime.MutableState<Float>,
    isDownloadingUpdateState: androidx.compose.runtime.MutableState<Boolean>,
    availableUpdateState: androidx.compose.runtime.MutableState<AutoUpdateManager.UpdateInfo?>,
) {
    AutoUpdateManager.downloadAndInstallApk(
        context,
        updateInfo.apkUrl,
        { p -> updateDownloadProgressState.value = p },
        {
            isDownloadingUpdateState.value = false
            availableUpdateState.value = null
        },
        { msg ->
            isDownloadingUpdateState.value = false
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        }
    )
}
