/*
 * Renders the track row at a given index. It reads the track, looks up its download status by id
 * and takes the album title, then gives the row remembered click, download and remove actions. The
 * download and remove actions exist only when their callbacks are non-null.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary

// Item content for one row of the album's track list.
private class TrackRowContent(
    private val items: List<TrackSummary>,
    private val album: Album,
    private val downloadStatuses: Map<Long, SongDownloadStatus>,
    private val onTrackClick: (TrackSummary) -> Unit,
    private val onDownloadTrack: ((TrackSummary) -> Unit)?,
    private val onRemoveDownload: ((Long) -> Unit)?,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        // A track with no entry in the map gets a null status.
        val status = downloadStatuses[track.id]
        // Keyed on callback and track, so recompositions reuse the same action until either
        // changes.
        val onTrackClickAction = remember(onTrackClick, track) {
            TrackClickAction(onTrackClick = onTrackClick, track = track)
        }
        // A null callback gives a null action and skips remember altogether.
        val downloadAction = onDownloadTrack?.let { cb ->
            remember(cb, track) {
                TrackDownloadAction(onDownloadTrack = cb, track = track)
            }
        }
        val removeAction = onRemoveDownload?.let { cb ->
            remember(cb, track) {
                TrackRemoveAction(onRemoveDownload = cb, track = track)
            }
        }
        TabletAlbumTrackRow(
            track = track,
            albumTitle = album.title,
            status = status,
            onClick = onTrackClickAction,
            onDownload = downloadAction,
            onRemoveDownload = removeAction,
        )
    }
}
