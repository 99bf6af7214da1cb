/*
 * Binds one TrackSummary to a callback, giving a no-argument click handler that forwards it.
 */
package com.peldenia.music.ui.player

import com.peldenia.music.model.TrackSummary

internal class RelatedTrackClick(
    private val onTrackClick: (TrackSummary) -> Unit,
    private val item: TrackSummary,
) : () -> Unit {
    override fun invoke() = onTrackClick(item)
}
