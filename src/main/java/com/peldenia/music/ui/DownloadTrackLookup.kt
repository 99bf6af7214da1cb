package com.peldenia.music.ui

import com.peldenia.music.data.CatalogSource
import com.peldenia.music.model.Track

internal class DownloadTrackLookup(private val catalog: CatalogSource) {
    /**
     * A null from trackForDownload is passed through unchanged.
     */
    suspend operator fun invoke(trackId: Long): Track? = catalog.trackForDownload(trackId)
}
