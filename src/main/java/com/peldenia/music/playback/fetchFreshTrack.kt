/*
 * Looks up one track by id through the connection's catalog, possibly null.
 */
package com.peldenia.music.playback

import com.peldenia.music.model.Track

internal suspend fun PlaybackConnection.fetchFreshTrack(id: Long): Track? {
    return catalog.trackForPlayback(id)
}
