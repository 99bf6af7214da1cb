/*
 * Pairs an album id with its tracks; the album itself may be null.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary

data class DownloadAlbumGroup(
    val albumId: Long,
    val album: Album?,
    val tracks: List<TrackSummary>
)
