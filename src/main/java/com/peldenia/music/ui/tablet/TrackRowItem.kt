/*
 * Draws one row of a track grid, where items holds the tracks already split into rows and index
 * picks the row. Each track becomes an equally weighted tile that passes its track to
 * onTrackClick. Weighted spacers then pad the row to the column count for mode.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.adaptive.WindowLayoutMode

@Composable
private fun LazyItemScope.TrackRowItem(
    index: Int,
    items: List<List<TrackSummary>>,
    mode: WindowLayoutMode,
    albumLookup: Map<Long, Album>,
    onTrackClick: (TrackSummary) -> Unit,
) {
    val rowTracks = items[index]
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A track whose album is absent from albumLookup gets an empty album title.
        rowTracks.forEach { track ->
            TodayTrackTile(
                summary = track,
                albumTitle = albumLookup[track.albumId]?.title ?: "",
                onClick = { onTrackClick(track) },
                modifier = Modifier.weight(1f),
            )
        }
        // Fill a short last row with empty cells so tiles keep the same width
        repeat(tabletDiscoverColumns(mode) - rowTracks.size) {
            // With 4 columns and 3 tracks, one spacer is added; a zero or negative count adds
            // none.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
