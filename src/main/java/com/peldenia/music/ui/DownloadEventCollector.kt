/*
 * Watches download events and asks playback to refresh the audio source of any track that finished
 * downloading.
 */
package com.peldenia.music.ui

import com.peldenia.music.download.SongDownloadEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadEventCollector(
    private val viewModel: LibraryViewModel
) : FlowCollector<SongDownloadEvent> {
    override suspend fun emit(value: SongDownloadEvent) {
        // Events without a downloaded track are skipped.
        value.downloadedTrack?.let { track ->
            viewModel.playback.refreshAudioSource(track)
        }
    }
}
