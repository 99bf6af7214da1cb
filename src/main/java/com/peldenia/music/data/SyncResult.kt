/*
 * Sync outcomes: a new revision, no change, or a failure noting whether cached data exists.
 */
package com.peldenia.music.data

sealed interface SyncResult {
    data class Updated(val revision: String) : SyncResult
    data object NotModified : SyncResult
    data class Failed(val cachedDataAvailable: Boolean) : SyncResult
}
