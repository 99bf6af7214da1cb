/*
 * Function object that passes a given track summary to the view model's downloadTrack.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.TrackSummary

internal class DownloadTrackCallback(
    private val viewModel: LibraryViewModel,
) : (TrackSummary) -> Unit {
    override fun invoke(trackSummary: TrackSummary) {
        viewModel.downloadTrack(trackSummary)
    }
}
