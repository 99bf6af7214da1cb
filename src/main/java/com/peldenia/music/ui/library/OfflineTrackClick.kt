/*
 * Row click handler with two modes. While managing, it flips the track's membership in the
 * selected id list. Otherwise it hands onPlay the queue that collectionQueueFrom builds from ready
 * and this track's id.
 */
package com.peldenia.music.ui.library

import androidx.compose.runtime.MutableState

import com.peldenia.music.model.TrackSummary

internal class OfflineTrackClick(
    private val track: TrackSummary,
    private val onPlay: (List<TrackSummary>) -> Unit,
    private val ready: List<TrackSummary>,
    private val managing: MutableState<Boolean>,
    private val selected: MutableState<List<Long>>,
) : Function0<Unit> {
    override fun invoke() {
        if (managing.value) {
            val isSelected = track.id in selected.value
            selected.value =
                if (isSelected) {
                    selected.value - track.id
                } else {
                    selected.value + track.id
                }
        } else {
            onPlay(collectionQueueFrom(ready, track.id))
        }
    }
}
