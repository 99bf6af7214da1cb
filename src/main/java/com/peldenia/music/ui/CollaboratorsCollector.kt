/*
 * Copies each emitted collaborator list into the view model's allCollaborators state, replacing
 * the previous list without filtering or merging.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.Collaborator
import kotlinx.coroutines.flow.FlowCollector

internal class CollaboratorsCollector(private val viewModel: LibraryViewModel) : FlowCollector<List<Collaborator>> {
        override suspend fun emit(value: List<Collaborator>) {
            viewModel.allCollaborators.value = value
        }
    }
