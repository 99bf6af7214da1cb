/*
 * Draws one track entry of a lazy list from the track list and lookup maps it is built with. Each
 * call takes the track at the given index, finds its album by album id and its download status by
 * track id, and passes them to TrackRow with callbacks bound to that track.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary

internal class TrackItemContent(
    private val items: List<TrackSummary>,
    private val lookup: Map<Long, Album>,
    private val onTrackClick: (TrackSummary) -> Unit,
    private val downloadStatuses: Map<Long, SongDownloadStatus>,
    private val onDownloadTrack: ((TrackSummary) -> Unit)?,
    private val onRemoveDownload: ((Long) -> Unit)?
) {
    // Renders one track row of the lazy list, followed by a divider.
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val summary = items[index]
        Column(modifier = Modifier.padding(horizontal = 24.dp)) {
            val album = lookup[summary.albumId]
            // The album title fills the artistName slot, and a track whose album is missing from
            // lookup gets an empty string.
            val title = album?.title.orEmpty()
            // The download and remove actions stay null when the matching callback was not
            // supplied, and the status is null for tracks with no entry.
            TrackRow(
                track = summary,
                artistName = title,
                onClick = { onTrackClick(summary) },
                downloadStatus = downloadStatuses[summary.id],
                onDownload = onDownloadTrack?.let { { it(summary) } },
                onRemoveDownload = onRemoveDownload?.let { { it(summary.id) } },
                artworkUrl = album?.coverUrl.orEmpty()
            )
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)
            )
        }
    }
}
