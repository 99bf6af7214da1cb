/*
 * Lets at most one catalog sync run at a time and spaces starts by a minimum interval, which force
 * skips. Every true from tryStart must be matched by finish, or later calls keep returning false.
 */
package com.peldenia.music.ui

internal const val CATALOG_REFRESH_INTERVAL_MILLIS = 60_000L

class CatalogSyncGate(
    private val minIntervalMillis: Long = CATALOG_REFRESH_INTERVAL_MILLIS,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
) {
    private var syncInProgress = false
    private var lastSyncStartedAt: Long? = null

    @Synchronized
    fun tryStart(force: Boolean = false): Boolean {
        if (syncInProgress) return false

        val now = nowMillis()
        val lastStart = lastSyncStartedAt
        // Measured between starts: with 60 000 ms, a start at 0 blocks another start until 60 000.
        if (!force && lastStart != null && now - lastStart < minIntervalMillis) {
            return false
        }

        syncInProgress = true
        lastSyncStartedAt = now
        return true
    }

    @Synchronized
    fun finish() {
        syncInProgress = false
    }
}
