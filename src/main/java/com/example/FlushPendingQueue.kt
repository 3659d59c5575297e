/*
 * Flushes the pending offline queue via RadarBackendSyncManager.processPendingQueue.
 */
package com.example

/**
 * Descarrega a fila offline pendente.
 */
suspend fun flushPendingQueue(context: android.content.Context) {
    RadarBackendSyncManager.processPendingQueue(context)
}
