package com.peldenia.music.playback

/** One parsed line from a synced lyric document. */
data class SessionLyricLine(val timeMs: Long, val text: String)
