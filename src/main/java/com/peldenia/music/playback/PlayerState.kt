/*
 * Immutable snapshot of playback for observers: current track, play flag, position and duration in
 * milliseconds, queue, shuffle and repeat settings, plus error and source-switch notices.
 */
package com.peldenia.music.playback

import androidx.media3.common.Player

import com.peldenia.music.model.Track

data class PlayerState(
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val queue: List<Track> = emptyList(),
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_ALL,
    val errorMessage: String? = null,
    val accompanimentActive: Boolean = false,
    val sourceSwitching: Boolean = false,
    val sourceNotice: String? = null,
)
