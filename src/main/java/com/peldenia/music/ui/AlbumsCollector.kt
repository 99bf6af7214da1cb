package com.peldenia.music.ui

import com.peldenia.music.model.Album
import kotlinx.coroutines.flow.FlowCollector

internal class AlbumsCollector(private val viewModel: LibraryViewModel) : FlowCollector<List<Album>> {
        override suspend fun emit(value: List<Album>) {
            viewModel.allAlbums.value = value
            // Clear the selection once the selected album is no longer in the list
            if (viewModel.selectedAlbumId.value != null &&
                value.none { it.id == viewModel.selectedAlbumId.value }
            ) {
                // With an empty list none() is true, so any selection is cleared; a null selection
                // is never touched.
                viewModel.selectedAlbumId.value = null
            }
        }
    }
