/*
 * Stores each emitted settings value in the view model's latestSettings state, so the newest
 * emission replaces the older one.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.LatestSettings
import kotlinx.coroutines.flow.FlowCollector

internal class LatestSettingsCollector(private val viewModel: LibraryViewModel) : FlowCollector<LatestSettings> {
        override suspend fun emit(value: LatestSettings) {
            viewModel.latestSettings.value = value
        }
    }
