/*
 * Resolves a track id through the catalog for a download; the thrown message names the id, so the
 * failure shows which track was missing.
 */
package com.peldenia.music.ui

import com.peldenia.music.data.CatalogSource
import com.peldenia.music.model.Track
import java.io.IOException

internal class DownloadTrackLookup(private val catalog: CatalogSource) {
    /**
     * A null from trackForDownload fails the download.
     */
    suspend operator fun invoke(trackId: Long): Track = catalog.trackForDownload(trackId)
        ?: throw IOException("Track $trackId is not in the catalog.")
}
