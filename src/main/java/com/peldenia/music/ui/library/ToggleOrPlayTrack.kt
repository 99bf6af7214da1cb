/*
 * Tap handler for a track row. In manage mode it flips the track's id in the shared selection
 * list. Otherwise it calls onPlay with a queue built by collectionQueueFrom from the visible
 * tracks and this track's id.
 */
package com.peldenia.music.ui.library

import androidx.compose.runtime.MutableState
import com.peldenia.music.model.TrackSummary

internal class ToggleOrPlayTrack(
    private val track: TrackSummary,
    private val onPlay: (List<TrackSummary>) -> Unit,
    private val visible: List<TrackSummary>,
    private val managing: MutableState<Boolean>,
    private val selected: MutableState<List<Long>>
) : Function0<Unit> {
    override fun invoke() {
        if (managing.value) {
            // In manage mode a tap toggles the track's selection instead of playing it.
            val selectedIds = selected.value
            // Current membership picks remove or add, so each tap reverses the state left by the
            // previous tap.
            val next = if (selectedIds.contains(track.id)) {
                selected.value - track.id
            } else {
                selected.value + track.id
            }
            selected.value = next
        } else {
            onPlay(collectionQueueFrom(visible, track.id))
        }
    }
}
