/*
 * Stateless singleton function that returns a track's id for any track.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.TrackSummary

private object TrackIdSelector : (TrackSummary) -> Long {
    override fun invoke(track: TrackSummary): Long = track.id
}
