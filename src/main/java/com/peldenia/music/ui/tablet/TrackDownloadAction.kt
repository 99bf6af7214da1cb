/*
 * No-argument callback that hands the whole captured track to onDownloadTrack when invoked.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.TrackSummary

internal class TrackDownloadAction(
    private val onDownloadTrack: (TrackSummary) -> Unit,
    private val track: TrackSummary,
) : () -> Unit {
    override fun invoke() { onDownloadTrack(track) }
}
