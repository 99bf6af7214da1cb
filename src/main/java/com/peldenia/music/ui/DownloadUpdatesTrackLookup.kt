package com.peldenia.music.ui

import com.peldenia.music.data.CatalogSource
import com.peldenia.music.model.Track

internal class DownloadUpdatesTrackLookup(private val catalog: CatalogSource) {
        /**
         * Same lookup as DownloadTrackLookup; null passes through unchanged.
         */
        suspend operator fun invoke(trackId: Long): Track? = catalog.trackForDownload(trackId)
    }
