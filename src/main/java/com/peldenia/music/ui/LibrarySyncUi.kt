/*
 * Holds the sync status: the syncing flag, the cached-data flag and an optional error.
 */
package com.peldenia.music.ui

internal data class LibrarySyncUi(
    val isSyncing: Boolean = true,
    val showingCachedData: Boolean = false,
    val errorMessage: String? = null
)
