/*
 * Zero-argument callback that passes the held track's id to an optional favorite handler; with no
 * handler it does nothing.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class FavoriteToggle(
    private val onToggleFavorite: ((Long) -> Unit)?,
    private val track: TrackSummary
) : Function0<Unit> {
    override fun invoke() {
        onToggleFavorite?.invoke(track.id)
    }
}
