/*
 * Shows the collection tab as either the favourites page or the offline manager, switched by one
 * saveable flag that system back clears. Both pages build their lists each pass from state.tracks,
 * filtered by favoriteIds or by downloadStatuses, so they keep the catalog's order and skip ids
 * with no loaded track. Each page has a manage mode that keeps a selection of ids. A removal first
 * puts ids into a pending list, which opens a confirmation dialog. Confirming calls the caller's
 * callback once per id, drops those ids from the selection and ends manage mode once nothing stays
 * selected.
 */
package com.peldenia.music.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.DownloadRemovalDialog
import com.peldenia.music.ui.library.ComposableSingletonsListeningCollectionsKt as Singletons

/**
 * The phone's collection tab: favourites (search, play, manage, unfavourite) and the settings, with
 * the offline manager as a sub-page. TabletCollectionScreen serves the same data on tablets.
 */
@Composable
fun ListeningCollections(
    state: LibraryUiState,
    favoriteIds: Set<Long>,
    downloadStatuses: Map<Long, SongDownloadStatus>,
    onPlayTracks: (List<TrackSummary>) -> Unit,
    onToggleFavorite: ((Long) -> Unit)?,
    onRemoveDownload: ((Long) -> Unit)?,
    modifier: Modifier = Modifier,
    downloadProgress: Map<Long, Int> = emptyMap(),
    onDownloadTrack: ((TrackSummary) -> Unit)? = null,
) {
    // Saveable, so the sub-page stays open across recreation. Manage modes and selections inside
    // the pages use plain remember, so they are lost on recreation and whenever their page leaves
    // composition.
    var offlineOpen by rememberSaveable { mutableStateOf(false) }
    // Enabled only while the offline manager is open; on the favourites page this handler lets
    // back pass through.
    BackHandler(enabled = offlineOpen) { offlineOpen = false }
    if (offlineOpen) {
        OfflineManager(
            state = state,
            downloadStatuses = downloadStatuses,
            downloadProgress = downloadProgress,
            onPlayTracks = onPlayTracks,
            onRemoveDownload = onRemoveDownload,
            onDownloadTrack = onDownloadTrack,
            onBack = { offlineOpen = false },
            modifier = modifier,
        )
    } else {
        FavoritesPage(
            state = state,
            favoriteIds = favoriteIds,
            downloadStatuses = downloadStatuses,
            onPlayTracks = onPlayTracks,
            onToggleFavorite = onToggleFavorite,
            onOpenOffline = { offlineOpen = true },
            modifier = modifier,
        )
    }
}

/**
 * The queue for playing a collection from one of its tracks: that track first, then the ones after
 * it and, wrapping around, the ones before. An id not in the list leaves it as it is.
 */
internal fun collectionQueueFrom(tracks: List<TrackSummary>, trackId: Long): List<TrackSummary> {
    // indexOfFirst returns -1 for a missing id and picks the first match when an id appears twice.
    val index = tracks.indexOfFirst { it.id == trackId }
    // Index 0 and -1 both return the list unchanged. For example, ids [1, 2, 3, 4] with trackId 3
    // give index 2, so drop(2) + take(2) yields [3, 4, 1, 2].
    return if (index <= 0) tracks else tracks.drop(index) + tracks.take(index)
}

/**
 * Favourites list with search, play-all, a manage mode and a confirm dialog for unfavouriting,
 * followed by fixed settings and info items that always show.
 */
@Composable
private fun FavoritesPage(
    state: LibraryUiState,
    favoriteIds: Set<Long>,
    downloadStatuses: Map<Long, SongDownloadStatus>,
    onPlayTracks: (List<TrackSummary>) -> Unit,
    onToggleFavorite: ((Long) -> Unit)?,
    onOpenOffline: () -> Unit,
    modifier: Modifier,
) {
    // Only the query is saveable. Manage mode leaves it as it is, so select-all and play-all both
    // act on the filtered list.
    var query by rememberSaveable { mutableStateOf("") }
    // managing and selected are MutableState objects shared with FavoritesTrackItem, so its rows
    // and the buttons here work on the same manage flag and selection.
    val managing = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<List<Long>>(emptyList()) }
    // Ids waiting for the unfavourite confirmation; empty means no dialog.
    var pendingRemoval by remember { mutableStateOf<List<Long>>(emptyList()) }
    // Maps album id to album and is rebuilt only when the albums list changes; a track whose album
    // is missing from it can match the search on its own title alone.
    val lookup = remember(state.albums) { state.albums.associateBy { it.id } }
    // Favourites keep the catalog's order; an id with no loaded track is left out.
    val favorites = state.tracks.filter { it.id in favoriteIds }
    // The query is trimmed and matched case-insensitively against the track title or its album's
    // title. A blank or spaces-only query keeps every favourite. For example, "  blue " matches a
    // track titled "Blue Hour" or any track whose album title contains "blue".
    val visible = favorites.filter { track ->
        query.isBlank() ||
            track.title.contains(query.trim(), ignoreCase = true) ||
            lookup[track.albumId]?.title.orEmpty().contains(query.trim(), ignoreCase = true)
    }
    // The same filtered list goes in as both items and visible. The toggle passed here does not
    // unfavourite: it only queues that one id for the dialog, and it is null when the caller gave
    // no toggle.
    val favoriteRow = FavoritesTrackItem(
        items = visible,
        managing = managing,
        selected = selected,
        onPlay = onPlayTracks,
        visible = visible,
        lookup = lookup,
        onToggleFavorite = onToggleFavorite?.let { { id: Long -> pendingRemoval = listOf(id) } },
    )
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("listening-collections"),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item(content = Singletons.libraryTitleContent)
        // The counts cover state.tracks only, so a status whose track is not loaded is not
        // counted.
        item {
            OfflineEntry(
                ready = state.tracks.count { downloadStatuses[it.id] == SongDownloadStatus.Downloaded },
                active = state.tracks.count { downloadStatuses[it.id] == SongDownloadStatus.Downloading },
                failed = state.tracks.count { downloadStatuses[it.id] == SongDownloadStatus.Failed },
                onClick = onOpenOffline,
            )
        }
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The header counts all favourites with a loaded track, not the filtered number
                // shown below.
                Text(
                    text = "我的收藏 · ${favorites.size}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                if (favorites.isNotEmpty()) {
                    // Toggling either way clears the selection, so each new manage session starts
                    // empty.
                    TextButton(
                        onClick = {
                            managing.value = !managing.value
                            selected.value = emptyList()
                        },
                    ) { Text(if (managing.value) "完成" else "管理") }
                }
            }
        }
        // With no favourites, the search field, the action row and the rows are all skipped, and
        // the manage button above is hidden too.
        if (favorites.isEmpty()) {
            item {
                Text(
                    text = "还没有收藏的歌曲，播放时在播放页点心形即可收藏。",
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // The clear icon shows for any non-empty query, spaces included, while filtering
            // treats a spaces-only query as blank.
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("favorites-search"),
                    label = Singletons.searchFavoritesLabelContent,
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    trailingIcon = if (query.isEmpty()) null else {
                        { IconButton(onClick = { query = "" }) { Icon(Icons.Rounded.Clear, "清除搜索") } }
                    },
                    singleLine = true,
                )
            }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    if (managing.value) {
                        // Select all takes only the tracks that pass the current search and
                        // replaces any earlier selection.
                        TextButton(onClick = { selected.value = visible.map { it.id } }) { Text("全选") }
                        // distinct keeps an id selected twice from counting twice. The button
                        // stays disabled with no toggle callback, since the dialog below needs one
                        // to appear.
                        TextButton(
                            onClick = { pendingRemoval = selected.value.distinct() },
                            enabled = selected.value.isNotEmpty() && onToggleFavorite != null,
                        ) { Text("取消收藏 ${selected.value.distinct().size} 首") }
                    } else {
                        // Favourites play in list order and keep repeating.
                        Button(onClick = { onPlayTracks(visible) }, enabled = visible.isNotEmpty()) {
                            Icon(Icons.Rounded.PlayArrow, null)
                            Text("播放全部")
                        }
                    }
                }
            }
            // Favourites exist but none match the search, so a no-match message replaces the rows.
            if (visible.isEmpty()) {
                item(content = Singletons.noMatchMessageContent)
            } else {
                // Each key embeds the track id, so rows keep their identity by track rather than
                // by position as the filter changes.
                items(
                    count = visible.size,
                    key = { index -> "favorite-${visible[index].id}" },
                ) { index -> favoriteRow(this, index) }
            }
        }
        item(content = Singletons.firstDividerContent)
        item(content = Singletons.settingsRowContent)
        item(content = Singletons.secondDividerContent)
        item(content = Singletons.libraryDescriptionContent)
        item(content = Singletons.versionLabelContent)
    }
    // The dialog needs both a pending id and the toggle callback; pending ids with no callback are
    // never acted on.
    if (pendingRemoval.isNotEmpty() && onToggleFavorite != null) {
        // A titled prompt is used only when exactly one id is pending and that id is still found
        // among the favourites; otherwise the prompt gives the count.
        val single = pendingRemoval.singleOrNull()?.let { id -> favorites.firstOrNull { it.id == id } }
        // Confirm passes the still-favourited pending ids to onToggleFavorite, drops them from the
        // selection and ends manage mode if nothing stays selected. Dismissing only clears the
        // pending list.
        AlertDialog(
            onDismissRequest = { pendingRemoval = emptyList() },
            title = {
                Text(if (single != null) "取消收藏《${single.title}》？" else "取消收藏 ${pendingRemoval.size} 首歌曲？")
            },
            text = Singletons.removeOnlyHintContent,
            confirmButton = {
                TextButton(
                    onClick = {
                        // toggle flips membership, so only ids still favourited are passed on.
                        pendingRemoval.filter { it in favoriteIds }.forEach(onToggleFavorite)
                        selected.value = selected.value - pendingRemoval.toSet()
                        if (selected.value.isEmpty()) managing.value = false
                        pendingRemoval = emptyList()
                    },
                    content = Singletons.cancelFavoriteLabelContent,
                )
            },
            dismissButton = {
                TextButton(onClick = { pendingRemoval = emptyList() }, content = Singletons.keepLabelContent)
            },
        )
    }
}

/**
 * Entry row for the offline manager. The subtitle always gives the ready count and adds the others
 * only when above zero: ready 3, active 0 and failed 2 give "可离线 3 首 · 未完成 2 首".
 */
@Composable
private fun OfflineEntry(
    ready: Int,
    active: Int,
    failed: Int,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .clickable(onClick = onClick)
            .testTag("offline-manager-entry")
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("离线管理", style = MaterialTheme.typography.titleMedium)
            Text(
                text = listOfNotNull(
                    "可离线 $ready 首",
                    "进行中 $active 首".takeIf { active > 0 },
                    "未完成 $failed 首".takeIf { failed > 0 },
                ).joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null)
    }
}

/**
 * Offline sub-page with three panes filtered by download status, a per-pane action row and a
 * removal dialog; manage mode is offered only on the Ready pane.
 */
@Composable
private fun OfflineManager(
    state: LibraryUiState,
    downloadStatuses: Map<Long, SongDownloadStatus>,
    downloadProgress: Map<Long, Int>,
    onPlayTracks: (List<TrackSummary>) -> Unit,
    onRemoveDownload: ((Long) -> Unit)?,
    onDownloadTrack: ((TrackSummary) -> Unit)?,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    // The pane is saveable and starts on Ready. managing, selected and deletionIds are plain
    // remembered state shared with the row content and OfflineActions.
    var pane by rememberSaveable { mutableStateOf(OfflinePane.Ready) }
    val managing = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf<List<Long>>(emptyList()) }
    // Ids waiting for DownloadRemovalDialog; empty means no dialog.
    val deletionIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    val lookup = remember(state.albums) { state.albums.associateBy { it.id } }
    // Each track lands in at most one pane, by its status; a track with no status, or with any
    // other status, appears in none.
    val panes = mapOf(
        OfflinePane.Ready to state.tracks.filter { downloadStatuses[it.id] == SongDownloadStatus.Downloaded },
        OfflinePane.Active to state.tracks.filter { downloadStatuses[it.id] == SongDownloadStatus.Downloading },
        OfflinePane.Failed to state.tracks.filter { downloadStatuses[it.id] == SongDownloadStatus.Failed },
    )
    // ready is handed to the row content alongside shown, and shown is the current pane's list,
    // which may be Active or Failed.
    val ready = panes.getValue(OfflinePane.Ready)
    val shown = panes.getValue(pane)
    // onRemove adapts the id-based removal callback to take a track and is null when there is
    // none; download progress is passed on per id as given.
    val offlineRow = OfflineManagerItemContent(
        items = shown,
        pane = pane,
        managing = managing,
        selected = selected,
        onPlay = onPlayTracks,
        ready = ready,
        lookup = lookup,
        onRemove = onRemoveDownload?.let { remove -> { track: TrackSummary -> remove(track.id) } },
        onDownload = onDownloadTrack,
        progress = downloadProgress,
        deletionIds = deletionIds,
    )
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("offline-manager"),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = Singletons.backIconContent)
                Text(
                    text = "离线管理",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Medium,
                )
                // The manage toggle appears only on a non-empty Ready pane, and it clears the
                // selection either way.
                if (pane == OfflinePane.Ready && ready.isNotEmpty()) {
                    TextButton(
                        onClick = {
                            managing.value = !managing.value
                            selected.value = emptyList()
                        },
                    ) { Text(if (managing.value) "完成" else "管理") }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Switching pane also ends manage mode and clears the selection, so a selection
                // made on one pane never carries over to another. Each chip shows its pane's
                // current size.
                OfflinePane.entries.forEach { entry ->
                    FilterChip(
                        selected = pane == entry,
                        onClick = {
                            pane = entry
                            managing.value = false
                            selected.value = emptyList()
                        },
                        label = { Text("${entry.title} ${panes.getValue(entry).size}") },
                    )
                }
            }
        }
        item {
            OfflineActions(
                pane = pane,
                shown = shown,
                managing = managing,
                selected = selected,
                deletionIds = deletionIds,
                onPlayTracks = onPlayTracks,
                onRemoveDownload = onRemoveDownload,
                onDownloadTrack = onDownloadTrack,
            )
        }
        // The when below is an expression over all three panes, so adding a pane makes it fail to
        // compile until that pane has its own empty message.
        if (shown.isEmpty()) {
            item {
                Text(
                    text = when (pane) {
                        OfflinePane.Ready -> "还没有可离线播放的歌曲。"
                        OfflinePane.Active -> "没有进行中的下载。"
                        OfflinePane.Failed -> "没有未完成的下载。"
                    },
                    modifier = Modifier.padding(vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // Keys and content types are derived from shown, so they follow whichever pane is
            // current.
            items(
                count = shown.size,
                key = OfflineManagerItemKey(OfflineTrackIdGetter, shown),
                contentType = OfflineManagerItemContentType(OfflineManagerNoContentType, shown),
            ) { index -> offlineRow(this, index) }
        }
    }
    // Read once here, so the confirm lambda removes exactly the ids the dialog was opened with.
    val removal = deletionIds.value
    // Confirm removes each id, prunes those ids from the selection and ends manage mode when it
    // empties; dismissing only clears the pending ids.
    if (removal.isNotEmpty() && onRemoveDownload != null) {
        DownloadRemovalDialog(
            count = removal.size,
            onConfirm = {
                removal.forEach(onRemoveDownload)
                selected.value = selected.value - removal.toSet()
                if (selected.value.isEmpty()) managing.value = false
                deletionIds.value = emptyList()
            },
            onDismiss = { deletionIds.value = emptyList() },
        )
    }
}

/**
 * Action row for the current pane; it draws nothing when that pane is empty.
 */
@Composable
private fun OfflineActions(
    pane: OfflinePane,
    shown: List<TrackSummary>,
    managing: MutableState<Boolean>,
    selected: MutableState<List<Long>>,
    deletionIds: MutableState<List<Long>>,
    onPlayTracks: (List<TrackSummary>) -> Unit,
    onRemoveDownload: ((Long) -> Unit)?,
    onDownloadTrack: ((TrackSummary) -> Unit)?,
) {
    if (shown.isEmpty()) return
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        when (pane) {
            // In manage mode, Ready offers select all and a delete that only queues the distinct
            // selected ids for the confirmation dialog; outside manage mode it plays the whole
            // Ready list.
            OfflinePane.Ready -> if (managing.value) {
                TextButton(onClick = { selected.value = shown.map { it.id } }) { Text("全选") }
                TextButton(
                    onClick = { deletionIds.value = selected.value.distinct() },
                    enabled = selected.value.isNotEmpty() && onRemoveDownload != null,
                    content = Singletons.deleteFileLabelContent,
                )
            } else {
                Button(onClick = { onPlayTracks(shown) }, content = Singletons.playOfflineLabelContent)
            }

            // The Active pane has no bulk actions, so its row stays empty.
            OfflinePane.Active -> Unit

            // Retry all calls onDownloadTrack once per failed track, in list order. The clear
            // button calls removal at once for every failed track, with no confirmation dialog.
            OfflinePane.Failed -> {
                Button(
                    onClick = { shown.forEach { onDownloadTrack?.invoke(it) } },
                    enabled = onDownloadTrack != null,
                    content = Singletons.retryAllLabelContent,
                )
                // Removing a task that never finished drops its partial file and its failed state.
                TextButton(
                    onClick = { shown.forEach { onRemoveDownload?.invoke(it.id) } },
                    enabled = onRemoveDownload != null,
                    content = Singletons.clearIncompleteLabelContent,
                )
            }
        }
    }
}
