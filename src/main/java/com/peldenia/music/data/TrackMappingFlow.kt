/*
 * Presents a TrackEntity list flow as a TrackSummary list flow; collecting it collects upstream
 * through a new TrackMappingCollector, so each emission is mapped once.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.TrackEntity
import com.peldenia.music.model.TrackSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class TrackMappingFlow(
    private val upstream: Flow<List<TrackEntity>>,
) : Flow<List<TrackSummary>> {
    override suspend fun collect(collector: FlowCollector<List<TrackSummary>>) {
        upstream.collect(TrackMappingCollector(collector))
    }
}
