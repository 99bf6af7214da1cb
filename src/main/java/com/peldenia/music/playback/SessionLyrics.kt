/*
 * Rewrites the playing media item's metadata so its title shows the lyric line at the current
 * position. Updates run on player events and from a quarter-second polling loop, because position
 * advances without raising events. Parsed lines are cached per track id and lyric source, and
 * close stops polling and unregisters the listener.
 */
package com.peldenia.music.playback

import androidx.media3.common.Player

import java.io.Closeable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** Keeps the current media item's metadata in sync with the active lyric line. */
class SessionLyrics(
    private val player: Player,
    scope: CoroutineScope,
) : Player.Listener, Closeable {
    /**
     * Cache key, so lines are reparsed only when the track or its LRC text changes.
     */
    private var trackId: Long? = null
    private var source: String? = null
    private var lines: List<SessionLyricLine> = emptyList()

    init {
        player.addListener(this)
    }

    private val polling = scope.launch {
        while (isActive) {
            update()
            delay(250)
        }
    }

    override fun onEvents(player: Player, events: Player.Events) = update()

    private fun update() {
        val item = player.currentMediaItem ?: return
        val track = MediaItemFactory.toTrackOrNull(item) ?: return
        if (trackId != track.id || source != track.lyricsLrc) {
            trackId = track.id
            source = track.lyricsLrc
            lines = sessionLyricLines(track.lyricsLrc)
        }
        val synced = withSessionLyric(item, track, sessionLyricAt(lines, player.currentPosition))
        val old = item.mediaMetadata
        val next = synced.mediaMetadata
        // Replacing only on change also stops the events that the replacement raises from
        // replacing the item again.
        if (
            old.title == next.title &&
            old.displayTitle == next.displayTitle &&
            old.artist == next.artist &&
            old.subtitle == next.subtitle &&
            old.description == next.description
        ) return
        val index = player.currentMediaItemIndex
        // Guards against an index outside the current playlist.
        if (index in 0 until player.mediaItemCount) player.replaceMediaItem(index, synced)
    }

    override fun close() {
        polling.cancel()
        player.removeListener(this)
    }
}
