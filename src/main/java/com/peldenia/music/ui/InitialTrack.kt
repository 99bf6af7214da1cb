package com.peldenia.music.ui

import com.peldenia.music.model.LatestSettings
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.library.albumTracksInWebsiteOrder

/**
 * The track the player starts with: the first listed latest track that is in [tracks], else the
 * first track of the latest album in website order, else the first track; null for no tracks.
 */
internal fun initialTrackForCatalog(
    tracks: List<TrackSummary>,
    settings: LatestSettings,
): TrackSummary? =
    settings.trackIds.firstNotNullOfOrNull { id -> tracks.firstOrNull { it.id == id } }
        ?: settings.albumId?.let { albumId ->
            albumTracksInWebsiteOrder(tracks.filter { it.albumId == albumId }).firstOrNull()
        }
        ?: tracks.firstOrNull()
