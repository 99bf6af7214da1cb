/*
 * Click handler that passes its track to onDownload and does nothing when onDownload is null.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class OfflineDownloadAction(
    private val onDownload: ((TrackSummary) -> Unit)?,
    private val track: TrackSummary,
) : Function0<Unit> {
    override fun invoke() {
        onDownload?.invoke(track)
    }
}
