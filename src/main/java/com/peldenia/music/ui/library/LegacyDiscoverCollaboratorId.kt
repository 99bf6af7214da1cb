/*
 * Maps a collaborator to its id as a Long.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.Collaborator

internal val legacyDiscoverCollaboratorId: (Collaborator) -> Long = { it.id }
