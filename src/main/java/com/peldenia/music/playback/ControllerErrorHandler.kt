/*
 * Adapts a connection into an error callback that forwards each throwable to
 * reportControllerError.
 */
package com.peldenia.music.playback

private class ControllerErrorHandler(
    private val connection: PlaybackConnection,
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        connection.reportControllerError(error)
    }
}
