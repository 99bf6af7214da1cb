/*
 * Hands the catalog, playback controller and download manager to a new LibraryViewModel whenever
 * the lifecycle library asks this factory for a view model.
 */
package com.peldenia.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.peldenia.music.data.CatalogSource
import com.peldenia.music.download.SongDownloadManager
import com.peldenia.music.playback.PlaybackController

class LibraryViewModelFactory(
    private val catalog: CatalogSource,
    private val playback: PlaybackController,
    private val downloads: SongDownloadManager
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A LibraryViewModel is returned whatever modelClass asks for, so this factory should only
        // serve that type.
        @Suppress("UNCHECKED_CAST")
        return LibraryViewModel(catalog, playback, downloads) as T
    }
}
