/*
 * Refreshes every id in a batch concurrently, with one async child per id and the same generation.
 */
package com.peldenia.music.playback

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.refreshBatch(
    batch: List<Long>,
    launchScope: CoroutineScope,
    connection: PlaybackConnection,
    generation: Long,
) {
    // awaitAll suspends until every child finishes and rethrows the first failure.
    batch.map { id ->
        async { refreshLyricsEntry(id, launchScope, connection, generation) }
    }.awaitAll()
}
