/*
 * Loads cached cover artwork at size 512 and converts it for lock screen display.
 */
package com.peldenia.music.playback

import com.peldenia.music.artwork.cachedArtworkBitmap
import com.peldenia.music.model.Track

internal suspend fun PlaybackConnection.localArtworkBytes(track: Track): ByteArray? {
    // A missing bitmap or any thrown exception yields null instead of failing.
    return runCatching {
        cachedArtworkBitmap(
            applicationContext,
            track.coverUrl,
            512,
        )?.lockScreenArtwork()
    }.getOrNull()
}
