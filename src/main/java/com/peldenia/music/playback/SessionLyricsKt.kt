/*
 * Turns LRC text into timed lines, picks the line active at a playback position, and builds a
 * media item copy whose metadata shows that line. SessionLyrics calls them in that order, and the
 * lookup needs the lines sorted by time.
 */
@file:JvmName("SessionLyricsKt")

package com.peldenia.music.playback

import android.os.Bundle

import androidx.media3.common.MediaItem

import com.peldenia.music.model.Track

import kotlin.text.Regex
import kotlin.text.RegexOption

private val timestamp = Regex("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]")

/** Parses LRC text into media-time lines, including LRC offset tags. */
fun sessionLyricLines(source: String): List<SessionLyricLine> {
    val offset = Regex("\\[offset:([+-]?\\d+)]", RegexOption.IGNORE_CASE)
        .find(source)
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()
        ?: 0L
    // A line with several timestamps yields one entry per timestamp, all sharing its text.
    return source.lineSequence().flatMap { line ->
        val text = line.replace(timestamp, "").trim()
        timestamp.findAll(line).mapNotNull { match ->
            val minutes = match.groupValues[1].toLong()
            val seconds = match.groupValues[2].toLong()
            // The fraction is padded to milliseconds, so [01:02.5] gives 500 and a time of 62 500
            // ms before the offset.
            val fraction = match.groupValues[3].padEnd(3, '0').toLong()
            // Drops timestamps whose seconds exceed 59, and lines that hold only tags and no text.
            if (seconds !in 0..59 || text.isBlank()) {
                null
            } else {
                // A positive offset shifts lines earlier, so offset 500 turns 62 500 into 62 000,
                // and results are clamped at zero.
                SessionLyricLine(
                    timeMs = ((minutes * 60 + seconds) * 1_000 + fraction - offset).coerceAtLeast(0),
                    text = text,
                )
            }
        }
    }.sortedBy { it.timeMs }.toList()
}

/** Returns the currently active lyric, or null before the track's first timestamp. */
fun sessionLyricAt(
    lines: List<SessionLyricLine>,
    positionMs: Long,
): String? = lines.lastOrNull { it.timeMs <= positionMs }?.text

/** Returns a copy of the item whose title, artist, description and metadata extras show the given lyric. */
fun withSessionLyric(
    item: MediaItem,
    track: Track,
    lyric: String?,
): MediaItem {
    // Before the first timestamp, the title falls back to the track title.
    val display = lyric ?: track.title
    val subtitle = "${track.title} · Mara Quill / 林晓"
    val extras = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
        putString("android.media.metadata.LYRIC", lyric.orEmpty())
        putString("android.media.metadata.DISPLAY_TITLE", display)
        putString("android.media.metadata.DISPLAY_SUBTITLE", subtitle)
    }
    return item.buildUpon().setMediaMetadata(
        item.mediaMetadata.buildUpon()
            .setTitle(display)
            .setDisplayTitle(display)
            .setArtist(if (lyric == null) "Mara Quill / 林晓" else subtitle)
            .setSubtitle(subtitle)
            .setDescription(lyric)
            .setExtras(extras)
            .build(),
    ).build()
}
