package com.peldenia.music.ui

import com.peldenia.music.data.CatalogSource
import com.peldenia.music.model.Track

internal class AlbumDownloadTrackLookup(private val catalog: CatalogSource) {
    /**
     * Delegates to trackForDownload; null is passed through unchanged.
     */
    suspend operator fun invoke(trackId: Long): Track? = catalog.trackForDownload(trackId)
}
