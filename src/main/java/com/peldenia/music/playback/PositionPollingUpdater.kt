/*
 * Wraps a connection as a function object, so holders of a Player callback reach updateState.
 */
package com.peldenia.music.playback

import androidx.media3.common.Player

/** Forwards each polled player to [PlaybackConnection.updateState]. */
internal class PositionPollingUpdater(
    private val connection: PlaybackConnection,
) : (Player) -> Unit {
    override fun invoke(player: Player) {
        connection.updateState(player)
    }
}
