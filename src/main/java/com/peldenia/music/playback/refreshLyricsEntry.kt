package com.peldenia.music.playback

import kotlinx.coroutines.CoroutineScope

// Refreshes within the scope of the outer launch, not the scope of the async job running this.
internal suspend fun refreshLyricsEntry(
    id: Long,
    launchScope: CoroutineScope,
    connection: PlaybackConnection,
    generation: Long,
) {
    // Only the id varies per call; connection and generation pass through unchanged.
    launchScope.refresh(connection, generation, id)
}
