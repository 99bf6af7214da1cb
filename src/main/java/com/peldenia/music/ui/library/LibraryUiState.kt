/*
 * Holds the immutable snapshot the library screen renders: album, track and video lists,
 * collaborators, latest settings, sync and cached-data flags, and an optional error message and
 * selected album id.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.Album
import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.LatestSettings
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary

/**
 * Every field has a default, so the no-argument constructor gives empty lists, false flags and a
 * null error and selection.
 */
data class LibraryUiState(
    val albums: List<Album> = emptyList(),
    val tracks: List<TrackSummary> = emptyList(),
    val isSyncing: Boolean = false,
    val showingCachedData: Boolean = false,
    val errorMessage: String? = null,
    val selectedAlbumId: Long? = null,
    val videos: List<VideoSummary> = emptyList(),
    val collaborators: List<Collaborator> = emptyList(),
    val latestSettings: LatestSettings = LatestSettings(),
)
