/*
 * Stateless singleton function that returns the id of a track.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal object OfflineTrackIdGetter : Function1<TrackSummary, Long> {
    override fun invoke(track: TrackSummary): Long = track.id
}
