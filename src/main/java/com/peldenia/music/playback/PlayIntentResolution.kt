/*
 * Pairs the play-when-ready value to apply with an optional pending value.
 */
package com.peldenia.music.playback

internal data class PlayIntentResolution(
    val effectivePlayWhenReady: Boolean,
    val remainingPendingPlayWhenReady: Boolean?,
)
