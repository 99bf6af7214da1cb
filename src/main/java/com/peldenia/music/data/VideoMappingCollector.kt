package com.peldenia.music.data

import com.peldenia.music.data.local.VideoEntity
import com.peldenia.music.model.VideoSummary
import kotlinx.coroutines.flow.FlowCollector

class VideoMappingCollector(
    private val collector: FlowCollector<List<VideoSummary>>,
) : FlowCollector<List<VideoEntity>> {
    override suspend fun emit(value: List<VideoEntity>) {
        // Each upstream list becomes one emitted list of equal size and order.
        collector.emit(value.map { it.toDomain() })
    }
}
