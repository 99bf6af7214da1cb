/*
 * Renders the tablet album browser as two panes: a fixed-width grid of album tiles on the left
 * and, on the right, a scrolling detail list for one album with its header, description, download
 * action and track rows. TabletAlbumScreen works out which album to show from LibraryUiState,
 * filters and orders that album's tracks, and passes them with the caller's callbacks into
 * TabletAlbumDetail, which builds one TabletAlbumTrackRow per track. Selection leaves the screen
 * only through onAlbumSelected, and the screen keeps no selection state of its own. The detail
 * pane keeps saveable flags for the description toggle and the share sheet, and both reset when
 * the album changes.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.TrackTitleWithBadges
import com.peldenia.music.ui.library.AlbumDownloadAction
import com.peldenia.music.ui.library.LibraryUiState
import com.peldenia.music.ui.library.albumDescriptionPresentation
import com.peldenia.music.ui.library.albumTracksInWebsiteOrder
import com.peldenia.music.ui.library.displayDate
import com.peldenia.music.ui.share.ShareOptionsSheet
import kotlin.time.Duration.Companion.seconds

// Falls back to the first album when the selection is missing or unknown.
fun resolvedTabletAlbumId(
    albums: List<Album>,
    selectedAlbumId: Long?,
): Long? = albums.firstOrNull { it.id == selectedAlbumId }?.id ?: albums.firstOrNull()?.id

/**
 * Stateless two-pane screen that passes every user action out through a callback. A nullable
 * download callback turns off its matching control further down: a null onDownloadTrack puts a
 * play icon in place of each row's download button, and a null onDownloadAlbum reaches
 * AlbumDownloadAction as null.
 */
@Composable
fun TabletAlbumScreen(
    state: LibraryUiState,
    onAlbumSelected: (Long) -> Unit,
    onTrackClick: (TrackSummary) -> Unit,
    downloadStatuses: Map<Long, SongDownloadStatus>,
    onDownloadTrack: ((TrackSummary) -> Unit)?,
    onRemoveDownload: ((Long) -> Unit)?,
    onShareAlbumLink: (Album) -> Unit,
    onShareAlbumPoster: (Album) -> Unit,
    onDownloadAlbum: ((Long) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The resolved id can differ from state.selectedAlbumId. With albums of ids 5 and 9 and a
    // selection of 7 (or null), it resolves to 5, the first entry in state.albums order.
    // onAlbumSelected is not called, so the state keeps 7 while the tile for 5 is highlighted.
    // With no albums the result is null.
    val selectedId = resolvedTabletAlbumId(state.albums, state.selectedAlbumId)
    val selectedAlbum = state.albums.firstOrNull { it.id == selectedId }
    // Only tracks whose albumId matches are kept before the ordering helper runs. An absent album
    // gives an empty list rather than null, so the detail pane always gets a list.
    val albumTracks = selectedAlbum?.let { album ->
        albumTracksInWebsiteOrder(state.tracks.filter { it.albumId == album.id })
    }.orEmpty()

    Row(
        modifier = modifier.fillMaxSize().testTag("tablet-album-screen"),
    ) {
        // The grid column is fixed at 376dp and the detail pane takes the remaining width through
        // weight, so a narrow window squeezes only the detail pane.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .width(376.dp)
                .padding(start = 26.dp, top = 22.dp, end = 18.dp),
        ) {
            Text(
                text = "专辑",
                style = MaterialTheme.typography.headlineLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "${state.albums.size} 张作品 · 按发布时间浏览",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 4.dp, bottom = 18.dp),
            )
            // Adaptive columns with a 142dp minimum. The column's 376dp minus 44dp of horizontal
            // padding leaves 332dp, and (332 + 14) / (142 + 14) rounds down to 2, giving rows of
            // two tiles at 159dp each. weight(1f) lets the grid take the height left under the two
            // headings.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 142.dp),
                modifier = Modifier.weight(1f),
                contentPadding = PaddingValues(bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Tiles are sorted newest first here, but the fallback in resolvedTabletAlbumId
                // uses the unsorted list, so the default selection is not always the top-left
                // tile. Album ids serve as lazy keys and must be unique within the list.
                items(state.albums.sortedByDescending { it.releaseDate }, key = { it.id }) { album ->
                    TabletAlbumTile(
                        album = album,
                        selected = album.id == selectedId,
                        onClick = { onAlbumSelected(album.id) },
                    )
                }
            }
        }
        // A 1dp vertical divider between the panes, drawn in the outline colour at 45% alpha.
        Box(
            modifier = Modifier
                .fillMaxHeight()
                .width(1.dp)
                .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f)),
        )
        // selectedAlbum is null only when state.albums is empty, because a non-empty list always
        // resolves to one of its own ids.
        if (selectedAlbum == null) {
            Box(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = "暂无专辑", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            TabletAlbumDetail(
                album = selectedAlbum,
                tracks = albumTracks,
                onTrackClick = onTrackClick,
                downloadStatuses = downloadStatuses,
                onDownloadTrack = onDownloadTrack,
                onRemoveDownload = onRemoveDownload,
                onShareLink = { onShareAlbumLink(selectedAlbum) },
                onSharePoster = { onShareAlbumPoster(selectedAlbum) },
                onDownloadAlbum = onDownloadAlbum?.let { { it(selectedAlbum.id) } },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

@Composable
internal fun TabletAlbumTile(
    album: Album,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Selection shows only as the translucent container colour. The whole tile is one click target
    // with the button role.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick, role = Role.Button),
        shape = MaterialTheme.shapes.small,
        color = if (selected) {
            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.34f)
        } else {
            MaterialTheme.colorScheme.surface.copy(alpha = 0.52f)
        },
    ) {
        Column(modifier = Modifier.padding(9.dp)) {
            // The cover is cropped to a square that fills the tile width, so covers of any shape
            // line up in the grid.
            AsyncImage(
                model = album.coverUrl,
                contentDescription = album.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(MaterialTheme.shapes.extraSmall),
                contentScale = ContentScale.Crop,
            )
            Text(
                text = album.title,
                modifier = Modifier.padding(top = 9.dp),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = album.releaseDate.displayDate(),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun TabletAlbumDetail(
    album: Album,
    tracks: List<TrackSummary>,
    onTrackClick: (TrackSummary) -> Unit,
    downloadStatuses: Map<Long, SongDownloadStatus>,
    onDownloadTrack: ((TrackSummary) -> Unit)?,
    onRemoveDownload: ((Long) -> Unit)?,
    onShareLink: () -> Unit,
    onSharePoster: () -> Unit,
    onDownloadAlbum: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // Keying rememberSaveable on album.id sets both flags back to false whenever another album is
    // shown, so a new album starts collapsed with the share sheet closed. For the same album, the
    // flags survive configuration changes.
    var descriptionExpanded by rememberSaveable(album.id) { mutableStateOf(false) }
    var showShareOptions by rememberSaveable(album.id) { mutableStateOf(false) }
    // The presentation is worked out on each recomposition from the description and the expanded
    // flag. Only its text and canToggle are read, and only when the description is not blank.
    val presentation = albumDescriptionPresentation(album.description, descriptionExpanded)
    LazyColumn(
        modifier = modifier.testTag("tablet-album-detail"),
        contentPadding = PaddingValues(start = 28.dp, top = 22.dp, end = 28.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The header is one lazy item: a 190dp cover beside a column of labels. The row is
        // bottom-aligned, so the text sits against the cover's lower edge.
        item {
            Row(
                verticalAlignment = Alignment.Bottom,
                horizontalArrangement = Arrangement.spacedBy(22.dp),
            ) {
                AsyncImage(
                    model = album.coverUrl,
                    contentDescription = album.title,
                    modifier = Modifier
                        .size(190.dp)
                        .clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop,
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(7.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "专辑资料",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        // Tapping share only sets a flag. The sheet itself is composed after the
                        // LazyColumn.
                        IconButton(
                            onClick = { showShareOptions = true },
                            modifier = Modifier.size(48.dp),
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.Share,
                                contentDescription = "分享专辑",
                                tint = MaterialTheme.colorScheme.primary,
                            )
                        }
                    }
                    Text(
                        text = album.title,
                        style = MaterialTheme.typography.headlineMedium,
                        fontWeight = FontWeight.Bold,
                    )
                    // A blank subtitle or category name is left out entirely rather than leaving
                    // an empty line in the 7dp-spaced column.
                    if (album.subtitle.isNotBlank()) {
                        Text(
                            text = album.subtitle,
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Text(
                        text = "发布日期  ${album.releaseDate.displayDate()}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    if (album.categoryName.isNotBlank()) {
                        Text(
                            text = album.categoryName,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // The count comes from the filtered track list passed in, not from any total
                    // stored on the album.
                    Text(
                        text = "${tracks.size} 首歌曲",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
        if (album.description.isNotBlank()) {
            item {
                Column {
                    Text(
                        text = presentation.text,
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The toggle button appears only when the presentation reports that the text
                    // can change between states. Its label flips with the flag.
                    if (presentation.canToggle) {
                        TextButton(
                            onClick = { descriptionExpanded = !descriptionExpanded },
                            modifier = Modifier.heightIn(min = 48.dp),
                        ) {
                            Text(if (descriptionExpanded) "收起介绍" else "展开介绍")
                        }
                    }
                }
            }
        }
        // The download action and the track heading share one item, so the list's 14dp spacing
        // does not apply between them. The heading's own 6dp top padding separates them.
        item {
            AlbumDownloadAction(
                tracks = tracks,
                statuses = downloadStatuses,
                onDownload = onDownloadAlbum,
            )
            Text(
                text = "歌曲",
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        // Track ids are the lazy keys and must be unique within the album's list. Each row gets
        // its status by id, or null when the map has no entry for it. Its callbacks are bound to
        // that track, and each stays null when the screen-level callback is null.
        items(tracks, key = { it.id }) { track ->
            TabletAlbumTrackRow(
                track = track,
                albumTitle = album.title,
                status = downloadStatuses[track.id],
                onClick = { onTrackClick(track) },
                onDownload = onDownloadTrack?.let { { it(track) } },
                onRemoveDownload = onRemoveDownload?.let { { it(track.id) } },
            )
        }
    }
    // Composed outside the LazyColumn so the sheet does not scroll with the list. Dismissing it
    // clears the saveable flag.
    if (showShareOptions) {
        ShareOptionsSheet(
            title = "分享专辑",
            onShareLink = onShareLink,
            onSharePoster = onSharePoster,
            onDismiss = { showShareOptions = false },
        )
    }
}

@Composable
internal fun TabletAlbumTrackRow(
    track: TrackSummary,
    albumTitle: String,
    status: SongDownloadStatus?,
    onClick: () -> Unit,
    onDownload: (() -> Unit)?,
    onRemoveDownload: (() -> Unit)?,
) {
    // The whole row is clickable. The 70dp minimum height keeps rows even when the title wraps or
    // badges are shown.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        // The thumbnail has no content description because the title beside it already names the
        // track.
        AsyncImage(
            model = track.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .size(54.dp)
                .clip(MaterialTheme.shapes.extraSmall),
            contentScale = ContentScale.Crop,
        )
        Column(modifier = Modifier.weight(1f)) {
            TrackTitleWithBadges(
                track = track,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = albumTitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        // The duration is split into whole minutes and seconds, with no hour part: 245 s shows as
        // 4:05 and 3725 s as 62:05. A null duration shows a placeholder.
        Text(
            text = track.durationSeconds?.let { seconds ->
                seconds.seconds.toComponents { minutes, remainingSeconds, _ ->
                    "%d:%02d".format(minutes, remainingSeconds)
                }
            } ?: "--:--",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The button is disabled only while the status is Downloading, so taps are ignored during
        // a download in progress. A null status is handled the same as not downloaded.
        if (onDownload != null) {
            // A downloaded track is removed when a remove callback exists; otherwise the download action is used.
            IconButton(
                onClick = if (status == SongDownloadStatus.Downloaded && onRemoveDownload != null) onRemoveDownload else onDownload,
                modifier = Modifier.size(48.dp),
                enabled = status != SongDownloadStatus.Downloading,
            ) {
                // The icon, description and tint all follow the same test. Downloaded shows the
                // done icon in the primary colour, and any other status, including null, shows the
                // plain download icon. A Downloaded track with no remove callback therefore still
                // shows the done icon, while its tap calls onDownload.
                Icon(
                    imageVector = if (status == SongDownloadStatus.Downloaded) {
                        Icons.Rounded.DownloadDone
                    } else {
                        Icons.Rounded.Download
                    },
                    contentDescription = if (status == SongDownloadStatus.Downloaded) "删除下载" else "下载歌曲",
                    tint = if (status == SongDownloadStatus.Downloaded) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        } else {
            // Without a download callback, the trailing slot shows a decorative play icon, and
            // taps go to the row's onClick.
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
