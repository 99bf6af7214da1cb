package com.peldenia.music.ui.tablet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldenia.music.model.Track
import com.peldenia.music.playback.PlayerState
import com.peldenia.music.ui.TrackTitleWithBadges
import com.peldenia.music.ui.player.LyricLineContent
import com.peldenia.music.ui.player.LyricLineKey
import com.peldenia.music.ui.player.LyricLineContentType
import com.peldenia.music.ui.player.PureMusicState
import com.peldenia.music.ui.player.ReadingQueueItemContent
import com.peldenia.music.ui.player.ReadingQueueItemContentType
import com.peldenia.music.ui.player.ReadingQueueItemKey
import com.peldenia.music.ui.player.TabletPlayerPane
import com.peldenia.music.ui.player.buildLyricLines
import com.peldenia.music.ui.player.currentTabletLyricIndex

/**
 * The tablet's side panel for the current track: transport controls and a lyrics or queue pane.
 * Tapping the track opens the full player. Without a current track nothing is shown.
 */
@Composable
fun TabletNowPlayingPanel(
    state: PlayerState,
    onExpand: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onQueueTrackClick: (Track) -> Unit,
    modifier: Modifier = Modifier,
) {
    val track = state.currentTrack ?: return
    var pane by rememberSaveable { mutableStateOf(TabletPlayerPane.Lyrics) }
    Surface(
        modifier = modifier.fillMaxHeight().width(300.dp).testTag("tablet-now-playing-panel"),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(start = 18.dp, top = 20.dp, end = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.small)
                    .clickable(role = Role.Button, onClick = onExpand)
                    .testTag("tablet-open-player"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AsyncImage(
                    model = track.coverUrl,
                    contentDescription = "展开播放器",
                    modifier = Modifier.size(72.dp).clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop,
                )
                Column(Modifier.weight(1f)) {
                    TrackTitleWithBadges(
                        track = track.summary,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = track.albumTitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onPrevious,
                    modifier = Modifier.testTag("tablet-previous-track"),
                    content = ComposableSingletonsTabletNowPlayingPanelKt.previousTrackIcon,
                )
                FilledIconButton(
                    onClick = onToggle,
                    modifier = Modifier.size(56.dp).testTag("tablet-toggle-playback"),
                ) {
                    Icon(
                        imageVector = if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (state.isPlaying) "暂停播放" else "继续播放",
                    )
                }
                IconButton(
                    onClick = onNext,
                    modifier = Modifier.testTag("tablet-next-track"),
                    content = ComposableSingletonsTabletNowPlayingPanelKt.nextTrackIcon,
                )
            }
            TabRow(selectedTabIndex = pane.ordinal, containerColor = Color.Transparent) {
                TabletPlayerPane.entries.forEach { entry ->
                    Tab(
                        selected = pane == entry,
                        onClick = { pane = entry },
                        text = { Text(if (entry == TabletPlayerPane.Lyrics) "歌词" else "待播 ${state.queue.size}") },
                    )
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (pane) {
                    TabletPlayerPane.Lyrics -> PanelLyrics(track, currentTabletLyricIndex(state))
                    TabletPlayerPane.Queue -> LazyColumn(
                        modifier = Modifier.fillMaxSize().testTag("tablet-queue"),
                        contentPadding = PaddingValues(bottom = 20.dp),
                    ) {
                        val queue = state.queue
                        items(
                            count = queue.size,
                            key = ReadingQueueItemKey({ _, queued -> queued.id }, queue),
                            contentType = ReadingQueueItemContentType(queue),
                            itemContent = ReadingQueueItemContent(queue, state, onQueueTrackClick),
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PanelLyrics(track: Track, activeIndex: Int) {
    val lines = remember(track.id, track.lyricsLrc, track.lyricsTranslationLrc) { buildLyricLines(track) }
    val listState = rememberLazyListState()
    LaunchedEffect(lines, activeIndex) {
        if (activeIndex >= 0) listState.animateScrollToItem((activeIndex - 1).coerceAtLeast(0))
    }
    if (lines.isEmpty()) {
        PureMusicState(Modifier.fillMaxWidth())
        return
    }
    val accent = MaterialTheme.colorScheme.primary
    LazyColumn(
        modifier = Modifier.fillMaxSize().testTag("tablet-lyrics"),
        state = listState,
        contentPadding = PaddingValues(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(
            count = lines.size,
            key = LyricLineKey({ index, line -> "$index:${line.timeMs}" }, lines),
            contentType = LyricLineContentType(lines),
        ) { index ->
            LyricLineContent(lines, activeIndex, accent)(this, index)
        }
    }
}
