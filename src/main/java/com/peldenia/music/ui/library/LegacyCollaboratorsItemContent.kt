/*
 * Draws the collaborator at a lazy-list index as a CollaboratorTile.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.peldenia.music.model.Collaborator

class LegacyCollaboratorsItemContent(
    private val items: List<*>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Fails with ClassCastException if that item is not a Collaborator.
        val collaborator = items[index] as Collaborator
        CollaboratorTile(collaborator)
    }
}
