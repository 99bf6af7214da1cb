package com.peldenia.music.playback

import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import kotlinx.coroutines.flow.StateFlow

/**
 * Commands return nothing, so callers observe their effects through state.
 */
interface PlaybackController {
    val state: StateFlow<PlayerState>
    fun playFromSummaries(track: Track, queue: List<TrackSummary>)
    fun selectFromSummaries(track: Track, queue: List<TrackSummary>)
    fun setRepeatAll()
    fun previous()
    fun next()
    fun toggle()
    fun toggleShuffle()
    fun cycleRepeatMode()
    fun seekTo(positionMs: Long)
    fun clearError()
    /** Picks the offline file vs. the stream from the track's own current cache state. */
    fun refreshAudioSource(track: Track) {}
    /** Forces the stream when a track's persistent download identity has already disappeared. */
    fun useRemoteSourceAfterDownloadRemoval(track: Track) {}
    /**
     * These defaults are no-ops, so an implementation that doesn't override them ignores the call.
     */
    fun refreshLyrics() {}
    fun toggleAccompaniment() {}
}
