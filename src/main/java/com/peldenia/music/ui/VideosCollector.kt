/*
 * Writes each emitted video list straight into the view model's allVideos state, replacing the
 * previous list.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.VideoSummary
import kotlinx.coroutines.flow.FlowCollector

internal class VideosCollector(private val viewModel: LibraryViewModel) : FlowCollector<List<VideoSummary>> {
        override suspend fun emit(value: List<VideoSummary>) {
            viewModel.allVideos.value = value
        }
    }
