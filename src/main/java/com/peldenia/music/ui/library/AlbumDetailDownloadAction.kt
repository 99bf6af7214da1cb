/*
 * Binds one track to the download callback, so invoking it requests that track's download.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class AlbumDetailDownloadAction(
    private val onDownloadTrack: (TrackSummary) -> Unit,
    private val track: TrackSummary,
) : () -> Unit {
    override fun invoke() {
        onDownloadTrack(track)
    }
}
