/*
 * Builds a new library UI state from five separate inputs, unpacking the sync status so its fields
 * sit flat beside the albums, tracks and videos lists.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.ui.library.LibraryUiState

internal class LibraryUiStateCombiner {
        operator fun invoke(
            albums: List<Album>,
            tracks: List<TrackSummary>,
            selectedAlbumId: Long?,
            syncUi: LibrarySyncUi,
            videos: List<VideoSummary>
        ): LibraryUiState {
            // Every value is passed through as given; isSyncing, showingCachedData and
            // errorMessage come from syncUi, and a null selectedAlbumId stays null.
            return LibraryUiState(
                albums = albums,
                tracks = tracks,
                isSyncing = syncUi.isSyncing,
                showingCachedData = syncUi.showingCachedData,
                errorMessage = syncUi.errorMessage,
                selectedAlbumId = selectedAlbumId,
                videos = videos
            )
        }
    }
