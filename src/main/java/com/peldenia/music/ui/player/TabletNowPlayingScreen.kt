/*
 * Provides the tablet layout's lyric-position lookup and its now-playing screen. The lookup builds
 * the current track's lyric lines and asks activeLyricIndexAt which line matches the state's
 * playback position. The screen adds no layout of its own and hands every argument to
 * NowPlayingScreen.
 */
package com.peldenia.music.ui.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.playback.PlayerState

fun currentTabletLyricIndex(state: PlayerState): Int {
    // With no current track there are no lyrics, so -1 signals that no line is active.
    val track = state.currentTrack ?: return -1
    // The lines are rebuilt from the track on each call, not cached, so the index follows
    // whichever track the state holds.
    return activeLyricIndexAt(buildLyricLines(track), state.positionMs)
}

@Composable
fun TabletNowPlayingScreen(
    state: PlayerState,
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onQueueTrackClick: (Track) -> Unit,
    downloadStatus: SongDownloadStatus? = null,
    downloadProgress: Int? = null,
    onDownload: (() -> Unit)? = null,
    onRemoveDownload: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    onShareLink: (() -> Unit)? = null,
    onSharePoster: (() -> Unit)? = null,
    relatedTracks: List<TrackSummary> = emptyList(),
    onRelatedTrackClick: (TrackSummary) -> Unit = {},
    relatedVideos: List<VideoSummary> = emptyList(),
    onVideoClick: (VideoSummary) -> Unit = {},
    modifier: Modifier = Modifier,
    onToggleAccompaniment: () -> Unit = {}
) {
    // Each parameter, optional ones included, is passed by name without change, so the defaults
    // declared here decide what NowPlayingScreen receives when a caller omits one.
    NowPlayingScreen(
        state = state,
        isVisible = isVisible,
        onDismiss = onDismiss,
        onToggle = onToggle,
        onPrevious = onPrevious,
        onNext = onNext,
        onSeek = onSeek,
        onToggleShuffle = onToggleShuffle,
        onCycleRepeat = onCycleRepeat,
        onQueueTrackClick = onQueueTrackClick,
        downloadStatus = downloadStatus,
        downloadProgress = downloadProgress,
        onDownload = onDownload,
        onRemoveDownload = onRemoveDownload,
        isFavorite = isFavorite,
        onToggleFavorite = onToggleFavorite,
        onShareLink = onShareLink,
        onSharePoster = onSharePoster,
        relatedTracks = relatedTracks,
        onRelatedTrackClick = onRelatedTrackClick,
        relatedVideos = relatedVideos,
        onVideoClick = onVideoClick,
        modifier = modifier,
        onToggleAccompaniment = onToggleAccompaniment
    )
}
