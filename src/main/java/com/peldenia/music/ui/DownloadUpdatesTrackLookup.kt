package com.peldenia.music.ui

import com.peldenia.music.data.CatalogSource
import com.peldenia.music.model.Track
import java.io.IOException

internal class DownloadUpdatesTrackLookup(private val catalog: CatalogSource) {
        /**
         * Same lookup as DownloadTrackLookup; a null fails the download.
         */
        suspend operator fun invoke(trackId: Long): Track = catalog.trackForDownload(trackId)
            ?: throw IOException("Track $trackId is not in the catalog.")
    }
