package com.peldenia.music.ui.player

/**
 * A timed text line.
 */
internal data class LrcLine(
    val timeMs: Long,
    val text: String
)
