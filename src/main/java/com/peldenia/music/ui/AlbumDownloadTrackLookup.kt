package com.peldenia.music.ui

import com.peldenia.music.data.CatalogSource
import com.peldenia.music.model.Track
import java.io.IOException

internal class AlbumDownloadTrackLookup(private val catalog: CatalogSource) {
    /**
     * Delegates to trackForDownload; a track missing from the catalog fails the download.
     */
    suspend operator fun invoke(trackId: Long): Track = catalog.trackForDownload(trackId)
        ?: throw IOException("Track $trackId is not in the catalog.")
}
