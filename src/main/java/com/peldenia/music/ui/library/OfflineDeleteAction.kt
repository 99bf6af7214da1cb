/*
 * Click handler that replaces the pending deletion list with only this track's id and drops any
 * ids held before.
 */
package com.peldenia.music.ui.library

import androidx.compose.runtime.MutableState

import com.peldenia.music.model.TrackSummary

internal class OfflineDeleteAction(
    private val track: TrackSummary,
    private val deletionIds: MutableState<List<Long>>,
) : Function0<Unit> {
    override fun invoke() {
        deletionIds.value = listOf(track.id)
    }
}
