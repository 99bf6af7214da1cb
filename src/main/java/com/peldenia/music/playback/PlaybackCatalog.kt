package com.peldenia.music.playback

import com.peldenia.music.model.Album
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary

/**
 * What playback reads from the catalog: the browse tree for external controllers and playable
 * tracks for the queue.
 */
interface PlaybackCatalog {
    suspend fun albums(): List<Album>

    /** A null album id lists every track. */
    suspend fun tracks(albumId: Long? = null): List<TrackSummary>

    suspend fun trackForPlayback(id: Long): Track

    /** Ids the catalog does not know are left out of the result. */
    suspend fun tracksForPlayback(ids: List<Long>): Map<Long, Track>
}
