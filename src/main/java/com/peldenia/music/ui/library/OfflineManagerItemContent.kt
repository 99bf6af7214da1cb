/*
 * Renders one row of the offline track list for a lazy list, picked by index from items. The pane
 * decides what the row shows: whether tapping plays the track, which status line appears, whether
 * a progress bar is drawn, and which trailing control is shown. Click, selection, delete and retry
 * handlers are built into small action objects and cached with remember. The handlers share the
 * managing, selected and deletionIds state holders with the rest of the screen, so changes from
 * elsewhere show up on the next recomposition.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.TrackTitleWithBadges

internal class OfflineManagerItemContent(
    private val items: List<TrackSummary>,
    private val pane: OfflinePane,
    private val managing: MutableState<Boolean>,
    private val selected: MutableState<List<Long>>,
    private val onPlay: (List<TrackSummary>) -> Unit,
    private val ready: List<TrackSummary>,
    private val lookup: Map<Long, Album>,
    private val onRemove: ((TrackSummary) -> Unit)?,
    private val onDownload: ((TrackSummary) -> Unit)?,
    private val progress: Map<Long, Int>,
    private val deletionIds: MutableState<List<Long>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            // Indexing throws if index is outside items, so the lazy list must be sized from this
            // same list.
            val track = items[index]
            // Keyed on every input the click object captures, so a new track, callback or ready
            // list rebuilds it instead of reusing a stale closure.
            val playThisTrack = remember(
                managing,
                selected,
                track,
                onPlay,
                ready
            ) {
                OfflineTrackClick(track, onPlay, ready, managing, selected)
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 76.dp)
                    .testTag("offline-track-${track.id}")
                    .clickable(
                        enabled = pane == OfflinePane.Ready,
                        role = Role.Button,
                        onClick = playThisTrack,
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Cover(
                    track.coverUrl,
                    track.title,
                    Modifier.size(52.dp),
                    lookup[track.albumId]?.coverUrl.orEmpty()
                )
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    TrackTitleWithBadges(
                        track,
                        style = MaterialTheme.typography.titleMedium
                    )
                    Text(
                        text = when (pane) {
                            OfflinePane.Ready -> "可离线播放 · ${lookup[track.albumId]?.title.orEmpty()}"
                            // A missing entry counts as 0 and shows the waiting label; for
                            // example, progress[id] = 42 shows the downloading label with 42%.
                            OfflinePane.Active -> if ((progress[track.id] ?: 0) == 0) "等待 / 连接中" else "下载中 ${progress[track.id]}%"
                            OfflinePane.Failed -> "未完成 · 联网后可重试"
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (pane == OfflinePane.Active) {
                        val progressFraction =
                            remember(progress, track) { OfflineDownloadProgress(progress, track) }
                        LinearProgressIndicator(progress = progressFraction, Modifier.fillMaxWidth())
                    }
                }
                when (pane) {
                    // Reading managing.value here makes a mode switch recompose the row, swapping
                    // the delete button for a selection checkbox.
                    OfflinePane.Ready -> if (managing.value) {
                        val toggleSelection =
                            remember(selected, track) { OfflineSelectionToggle(track, selected) }
                        Checkbox(
                            checked = track.id in selected.value,
                            onCheckedChange = toggleSelection
                        )
                    } else {
                        // The action receives deletionIds, while the button's enabled state
                        // depends only on whether onRemove is non-null.
                        val delete = remember(track) { OfflineDeleteAction(track, deletionIds) }
                        TextButton(
                            onClick = delete,
                            enabled = onRemove != null
                        ) { Text("删除") }
                    }

                    // In-progress rows have no trailing control; the progress bar stands in for
                    // it.
                    OfflinePane.Active -> Unit

                    OfflinePane.Failed -> {
                        // The retry button is disabled when no onDownload callback is given.
                        val retry = remember(onDownload, track) { OfflineDownloadAction(onDownload, track) }
                        TextButton(
                            onClick = retry,
                            enabled = onDownload != null
                        ) { Text("重试") }
                    }
                }
            }
            // Drawn after every row, including the last one.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

    }
}
