/*
 * Publishes each emitted track list to the view model and, when the catalog is a
 * CatalogRepository, prefetches the tracks that prefetchGate reports as new in a separate
 * coroutine.
 */
package com.peldenia.music.ui

import com.peldenia.music.data.CatalogRepository
import com.peldenia.music.model.TrackSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class TrackPrefetchCollector(
    private val viewModel: LibraryViewModel,
    private val scope: CoroutineScope
) : FlowCollector<List<TrackSummary>> {
        override suspend fun emit(value: List<TrackSummary>) {
            viewModel.allTracks.value = value
            val repository = viewModel.catalog
            // Other catalog sources skip prefetching, but allTracks has already been updated
            // above.
            if (repository is CatalogRepository) {
                // Only prefetch tracks that have not been prefetched before
                val newIds = viewModel.prefetchGate.takeNew(value.map { it.id })
                if (newIds.isNotEmpty()) {
                    // Launching in scope lets emit return without waiting for the prefetches; the
                    // ids are then fetched one after another in the order takeNew returned them.
                    scope.launch {
                        for (id in newIds) {
                            repository.prefetchTrack(id)
                        }
                    }
                }
            }
        }
    }
