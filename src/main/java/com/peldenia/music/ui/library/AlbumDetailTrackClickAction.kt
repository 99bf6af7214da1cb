/*
 * Binds one track to the click callback, so invoking it reports that track as clicked.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class AlbumDetailTrackClickAction(
    private val onTrackClick: (TrackSummary) -> Unit,
    private val track: TrackSummary,
) : () -> Unit {
    override fun invoke() {
        onTrackClick(track)
    }
}
