/*
 * Function object that forwards a clicked track summary to the view model's onTrackClicked.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.TrackSummary

internal class TrackClickedCallback(
    private val viewModel: LibraryViewModel,
) : (TrackSummary) -> Unit {
    override fun invoke(trackSummary: TrackSummary) {
        viewModel.onTrackClicked(trackSummary)
    }
}
