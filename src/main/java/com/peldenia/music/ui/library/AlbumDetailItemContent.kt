/*
 * Renders one album-detail row by index. It casts the item to a track and looks up the track's
 * download status by id. It wraps the download, remove and click callbacks in per-track action
 * objects and passes them all to TrackRow. The download and remove actions exist only when their
 * callbacks are non-null.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary

class AlbumDetailItemContent(
    private val items: List<Any?>,
    private val album: Album,
    private val downloadStatuses: Map<Long, SongDownloadStatus>,
    private val onDownloadTrack: ((TrackSummary) -> Unit)?,
    private val onRemoveDownload: ((Long) -> Unit)?,
    private val onTrackClick: (TrackSummary) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every entry in items must be a TrackSummary; any other value, including null, makes this
        // cast throw.
        val track = items[index] as TrackSummary
        // This is null when the map has no entry for this track's id.
        val downloadStatus = downloadStatuses[track.id]
        // Each action is cached in the composition and rebuilt only when its callback or track changes.
        val onDownload: (() -> Unit)? = if (onDownloadTrack == null) {
            null
        } else {
            remember(onDownloadTrack, track) { AlbumDetailDownloadAction(onDownloadTrack, track) }
        }
        val onRemove: (() -> Unit)? = if (onRemoveDownload == null) {
            null
        } else {
            remember(onRemoveDownload, track) { AlbumDetailRemoveDownloadAction(onRemoveDownload, track) }
        }
        val onClick = remember(onTrackClick, track) {
            AlbumDetailTrackClickAction(
                onTrackClick = onTrackClick,
                track = track,
            )
        }
        // The artwork comes from the album rather than the track, so every row shows the same
        // cover.
        TrackRow(
            track = track,
            artistName = album.title,
            onClick = onClick,
            downloadStatus = downloadStatus,
            onDownload = onDownload,
            onRemoveDownload = onRemove,
            artworkUrl = album.coverUrl,
        )
    }
}
