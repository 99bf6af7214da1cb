/*
 * Packs the current collaborator list and settings into one Pair, list first, so later steps can
 * carry them together.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.LatestSettings

internal class CollaboratorSettingsPairer {
        operator fun invoke(
            collaborators: List<Collaborator>,
            settings: LatestSettings
        ): Pair<List<Collaborator>, LatestSettings> = collaborators to settings
    }
