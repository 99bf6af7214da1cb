/*
 * Stateless callback that passes a pending media controller future to
 * MediaController.releaseFuture, which cancels or releases it.
 */
package com.peldenia.music.playback

import androidx.media3.session.MediaController

internal object ReleaseFutureHandler : (java.util.concurrent.Future<out MediaController>) -> Unit {
    override fun invoke(future: java.util.concurrent.Future<out MediaController>) {
        MediaController.releaseFuture(future)
    }
}
