package com.peldenia.music.data

import com.peldenia.music.data.local.TrackEntity
import com.peldenia.music.model.TrackSummary
import kotlinx.coroutines.flow.FlowCollector

class TrackMappingCollector(
    private val collector: FlowCollector<List<TrackSummary>>,
) : FlowCollector<List<TrackEntity>> {
    override suspend fun emit(value: List<TrackEntity>) {
        // One summary per entity, same order and size; an empty upstream list emits an empty list.
        val summaries = value.map { entity -> entity.toSummaryDomain() }
        collector.emit(summaries)
    }
}
