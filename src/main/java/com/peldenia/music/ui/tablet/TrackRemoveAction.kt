/*
 * No-argument callback that passes only the captured track's id, not the track itself, to
 * onRemoveDownload.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.TrackSummary

internal class TrackRemoveAction(
    private val onRemoveDownload: (Long) -> Unit,
    private val track: TrackSummary,
) : () -> Unit {
    override fun invoke() { onRemoveDownload(track.id) }
}
