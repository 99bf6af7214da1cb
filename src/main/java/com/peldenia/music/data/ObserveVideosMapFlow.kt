/*
 * Adapts a flow of stored video rows into a flow of video summaries; each collect wraps the
 * downstream collector in a VideoMappingCollector and collects upstream through it.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.VideoEntity
import com.peldenia.music.model.VideoSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveVideosMapFlow(
    private val upstream: Flow<List<VideoEntity>>,
) : Flow<List<VideoSummary>> {
    override suspend fun collect(collector: FlowCollector<List<VideoSummary>>) {
        upstream.collect(VideoMappingCollector(collector))
    }
}
