/*
 * Checkbox callback that adds or removes one track id in shared selection state, depending on the
 * checked flag.
 */
package com.peldenia.music.ui.library

import androidx.compose.runtime.MutableState
import com.peldenia.music.model.TrackSummary

internal class SelectionToggle(
    private val track: TrackSummary,
    private val selected: MutableState<List<Long>>
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        val next = if (checked) {
            // Adding is unconditional, so checking twice stores the id twice, and one uncheck then
            // removes only one copy.
            selected.value + track.id
        } else {
            selected.value - track.id
        }
        // A new list is assigned rather than mutated, because only a write to the state notifies
        // Compose readers.
        selected.value = next
    }
}
