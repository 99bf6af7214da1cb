/*
 * Folds a collaborator-and-settings Pair into a copy of the library UI state; the list comes from
 * first, the settings from second, and all other fields carry over.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.LatestSettings
import com.peldenia.music.ui.library.LibraryUiState

internal class LibraryStateUpdater {
        operator fun invoke(
            state: LibraryUiState,
            pair: Pair<List<Collaborator>, LatestSettings>
        ): LibraryUiState = state.copy(
            collaborators = pair.first,
            latestSettings = pair.second
        )
    }
