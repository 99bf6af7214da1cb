package com.peldenia.music.playback

import androidx.media3.common.C
import androidx.media3.common.Player
import com.peldenia.music.model.Track

/**
 * Optimistic state for a new play request. The queue is only this track and the position resets. A
 * missing duration becomes 0, and 215 s becomes 215000 ms.
 */
internal fun PlayerState.beginPlayback(track: Track): PlayerState {
    return copy(
        currentTrack = track,
        isPlaying = true,
        positionMs = 0L,
        durationMs = track.durationSeconds?.times(1000L) ?: 0L,
        queue = listOf(track),
        error = null,
        isRemoteSource = false,
        waitingForMedia = false,
        sessionLyricText = null,
    )
}

internal fun playbackStateFromSnapshot(
    currentTrack: Track?,
    queue: List<Track>,
    playWhenReady: Boolean,
    playbackState: Int,
    positionMs: Long,
    reportedDurationMs: Long,
    shuffleEnabled: Boolean,
    repeatMode: Int,
): PlayerState {
    val fallbackDurationMs = currentTrack
        ?.durationSeconds
        ?.times(1000L)
        ?: 0L
    // An unset or non-positive reported duration falls back to the track's seconds, so 180 s gives
    // 180000 ms. With neither, the duration is 0.
    val durationMs = reportedDurationMs.takeIf { it != C.TIME_UNSET && it > 0L }
        ?: fallbackDurationMs
    // Ended playback counts as not playing even while playWhenReady stays true.
    return PlayerState(
        currentTrack = currentTrack,
        isPlaying = playWhenReady && playbackState != Player.STATE_ENDED,
        positionMs = positionMs.coerceAtLeast(0L),
        durationMs = durationMs,
        queue = queue,
        shuffleEnabled = shuffleEnabled,
        repeatMode = repeatMode,
        error = null,
    )
}

/**
 * Resolves the play-when-ready value to publish and the pending intent to keep: a `null`
 * pending intent trusts `observed`; a matching observation clears the pending intent;
 * otherwise the pending intent is published and kept.
 */
internal fun reconcilePlayIntent(
    observedPlayWhenReady: Boolean,
    pendingPlayWhenReady: Boolean?,
): PlayIntentResolution = when {
    pendingPlayWhenReady == null -> PlayIntentResolution(observedPlayWhenReady, null)
    observedPlayWhenReady == pendingPlayWhenReady -> PlayIntentResolution(observedPlayWhenReady, null)
    else -> PlayIntentResolution(pendingPlayWhenReady, pendingPlayWhenReady)
}

internal fun trackForActivePlayback(
    activeTrackId: Long?,
    currentItemTrack: Track?,
    queue: List<Track>,
    previousTrack: Track?,
): Track? {
    if (activeTrackId == null) return null
    // Lookup order is current item, then queue, then previous track. Each must match the id, or
    // the result is null.
    return currentItemTrack?.takeIf { it.id == activeTrackId }
        ?: queue.firstOrNull { it.id == activeTrackId }
        ?: previousTrack?.takeIf { it.id == activeTrackId }
}

/**
 * Compares decimal strings, so "042" does not match 42.
 */
internal fun mediaItemBelongsToTrack(mediaId: String?, trackId: Long): Boolean = mediaId == trackId.toString()

/**
 * Uses the same rule as isPlaying in playbackStateFromSnapshot.
 */
internal fun shouldPollPlayback(playWhenReady: Boolean, playbackState: Int): Boolean =
    playWhenReady && playbackState != Player.STATE_ENDED
