/*
 * Shows the message of each collected download event as a short snackbar, skipping events without
 * text.
 */
package com.peldenia.music.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.peldenia.music.download.SongDownloadEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SongDownloadEventCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<SongDownloadEvent> {
    override suspend fun emit(value: SongDownloadEvent) {
        // Empty or whitespace-only messages produce no snackbar and leave any current one visible.
        if (value.message.isBlank()) {
            return
        }
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(
            message = value.message,
            duration = SnackbarDuration.Short,
        )
    }
}
