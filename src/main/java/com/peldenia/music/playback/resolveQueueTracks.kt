/*
 * Fetches full tracks for the queued summaries in one catalog call, leaving out the current track.
 */
package com.peldenia.music.playback

import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary

internal suspend fun PlaybackConnection.resolveQueueTracks(
    queue: List<TrackSummary>,
    currentTrackId: Long,
): Map<Long, Track> {
    // For example, queue ids 3, 7 and 9 with current 7 request only 3 and 9.
    val targetIds = queue
        .filter { it.id != currentTrackId }
        .map { it.id }

    return catalog.tracksForPlayback(targetIds)
}
