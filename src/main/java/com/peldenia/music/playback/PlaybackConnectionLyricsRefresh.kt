/*
 * Fetches fresh track data and writes updated lyrics into the controller's queue items. The active
 * track is refreshed first and on its own. The remaining ids are handed to refreshBatch in chunks
 * of four. Every write checks the connection's lyrics generation, so results from a superseded
 * refresh are dropped.
 */
package com.peldenia.music.playback

import androidx.media3.session.MediaController
import com.peldenia.music.model.Track
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Number of ids per chunk passed to refreshBatch.
 */
private const val lyricsRefreshConcurrency = 4

// Refreshes the active track first, then the remaining ids in chunks that run concurrently.
internal suspend fun refreshLyricsForIds(
    scope: CoroutineScope,
    activeId: Long?,
    ids: List<Long>,
    connection: PlaybackConnection,
    generation: Long,
) {
    if (activeId != null) {
        refreshLyricsForTrack(scope, connection, generation, activeId)
    }

    ids.filter { id -> activeId == null || id != activeId }
        .chunked(lyricsRefreshConcurrency)
        .forEach { idChunk ->
            coroutineScope {
                refreshBatch(idChunk, scope, connection, generation)
            }
        }
}

/** The form refreshLyricsEntry calls: refreshes one track within this scope. */
internal suspend fun CoroutineScope.refresh(connection: PlaybackConnection, generation: Long, trackId: Long) =
    refreshLyricsForTrack(this, connection, generation, trackId)

private suspend fun refreshLyricsForTrack(
    scope: CoroutineScope,
    connection: PlaybackConnection,
    generation: Long,
    trackId: Long,
) {
    // An IO failure or a null result skips this track silently. Cancellation is rethrown so the
    // refresh stops.
    val fresh = try {
        withContext(Dispatchers.IO) { connection.fetchFreshTrack(trackId) }
    } catch (ce: CancellationException) {
        throw ce
    } catch (_: IOException) {
        return
    } ?: return
    // A cancelled refresh stops here before touching the controller.
    scope.ensureActive()
    connection.withController { controller ->
        applyLyricsToController(generation, connection, trackId, fresh, controller)
    }
}

// Swap refreshed lyrics into every matching queue item, re-deriving the current lyric line
// from the fresh LRC for the item that is playing.
private fun applyLyricsToController(
    generation: Long,
    connection: PlaybackConnection,
    trackId: Long,
    fresh: Track,
    controller: MediaController,
) {
    // Checked again on the controller thread, because a newer refresh may have started during the
    // fetch.
    if (generation != connection.lyricsRefreshGeneration) return
    for (index in 0 until controller.mediaItemCount) {
        val item = controller.getMediaItemAt(index)
        if (!mediaItemBelongsToTrack(item.mediaId, trackId)) continue
        val updated = MediaItemFactory.withUpdatedLyrics(item, fresh)
        // Getting the same instance back means the lyrics did not change, so the item is not
        // replaced.
        if (updated === item) continue
        // The playing item also gets its session lyric line recomputed at the current position
        // from the fresh LRC.
        val finalItem = if (index == controller.currentMediaItemIndex) {
            val freshTrack = MediaItemFactory.toTrack(updated)
            withSessionLyric(
                updated,
                freshTrack,
                sessionLyricAt(sessionLyricLines(freshTrack.lyricsLrc), controller.currentPosition),
            )
        } else {
            updated
        }
        controller.replaceMediaItem(index, finalItem)
    }
    connection.updateState(controller)
}
