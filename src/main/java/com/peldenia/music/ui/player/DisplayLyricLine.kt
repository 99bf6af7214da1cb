/*
 * Holds one lyric line: its timestamp, text and optional translation.
 */
package com.peldenia.music.ui.player

data class DisplayLyricLine(
    val timeMs: Long,
    val text: String,
    val translation: String? = null
)
