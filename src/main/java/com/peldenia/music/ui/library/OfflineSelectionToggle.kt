/*
 * Checkbox handler that adds the track's id to the shared selection when checked and removes it
 * when unchecked, assigning a new list each time.
 */
package com.peldenia.music.ui.library

import androidx.compose.runtime.MutableState

import com.peldenia.music.model.TrackSummary

internal class OfflineSelectionToggle(
    private val track: TrackSummary,
    private val selected: MutableState<List<Long>>,
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        selected.value =
            if (checked) {
                selected.value + track.id
            } else {
                selected.value - track.id
            }
    }
}
