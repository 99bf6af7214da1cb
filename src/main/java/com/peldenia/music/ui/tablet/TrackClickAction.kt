package com.peldenia.music.ui.tablet

import com.peldenia.music.model.TrackSummary

/** Lambda for a single track row click. */
internal class TrackClickAction(
    private val onTrackClick: (TrackSummary) -> Unit,
    private val track: TrackSummary,
) : () -> Unit {
    /**
     * Always reports the track captured at construction, whatever the row shows later.
     */
    override fun invoke() { onTrackClick(track) }
}
