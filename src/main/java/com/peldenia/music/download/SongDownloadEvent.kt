/*
 * Pairs a track id and message with an optional downloaded Track, null by default.
 */
package com.peldenia.music.download

import com.peldenia.music.model.Track

data class SongDownloadEvent(
    val trackId: Long,
    val message: String,
    val downloadedTrack: Track? = null
)
