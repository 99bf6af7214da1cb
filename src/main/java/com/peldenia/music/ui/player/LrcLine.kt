package com.peldenia.music.ui.player

/**
 * A timed text line, private to this file.
 */
private data class LrcLine(
    val timeMs: Long,
    val text: String
)
