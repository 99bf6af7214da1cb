/*
 * Binds one track, so invoking it passes that track's id to the remove-download callback.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class AlbumDetailRemoveDownloadAction(
    private val onRemoveDownload: (Long) -> Unit,
    private val track: TrackSummary,
) : () -> Unit {
    override fun invoke() {
        onRemoveDownload(track.id)
    }
}
