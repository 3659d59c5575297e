/*
 * Forwards pending queue processing to RadarBackendSyncManager and awaits it.
 */
package com.example

/**
 * Processa a fila de pendências.
 */
suspend fun dispatchPendingQueue(context: android.content.Context) {
    RadarBackendSyncManager.processPendingQueue(context)
}
