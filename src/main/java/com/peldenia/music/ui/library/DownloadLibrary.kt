/*
 * Builds the offline downloads list: it groups downloaded, downloading and failed tracks by album
 * and draws each album as a tappable header that can expand into per-track rows.
 * downloadAlbumGroups turns raw albums, tracks and a status map into sorted groups, and
 * downloadAlbumSections takes those groups and emits lazy-list items. Callers keep the expanded
 * album ids and the progress map themselves and pass them in again on each recomposition.
 * AlbumDownloadAction is a separate album-level summary row with a whole-album download button.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

/**
 * Only tracks whose status is Downloaded, Downloading or Failed survive; a track missing from the
 * map gives a null status and is dropped. For example, with statuses {1: Downloaded, 3: Failed}
 * and tracks 1, 2 and 3, only 1 and 3 are grouped.
 */
fun downloadAlbumGroups(
    albums: List<Album>,
    tracks: List<TrackSummary>,
    statuses: Map<Long, SongDownloadStatus>
): List<DownloadAlbumGroup> {
    // A group whose albumId has no matching album gets a null album, which the header handles with
    // fallback cover and title.
    val albumById = albums.associateBy { it.id }
    return tracks
        .filter {
            // The removal of duplicates by id runs before grouping, so each track id appears in at
            // most one group; this keeps the per-track lazy keys below unique across the whole
            // list.
            statuses[it.id].let { status ->
                status == SongDownloadStatus.Downloaded ||
                    status == SongDownloadStatus.Downloading ||
                    status == SongDownloadStatus.Failed
            }
        }
        .distinctBy { it.id }
        .groupBy { it.albumId }
        .map { (albumId, albumTracks) ->
            DownloadAlbumGroup(
                albumId = albumId,
                album = albumById[albumId],
                tracks = albumTracksInWebsiteOrder(albumTracks)
            )
        }
        // Newest release first, ties broken by album id.
        .sortedWith(compareByDescending<DownloadAlbumGroup> { it.album?.releaseDate }.thenBy { it.albumId })
}

/**
 * Emits one header item per group, plus that group's track rows when its albumId is in expanded.
 * Toggling only reports the id through onToggle; nothing here changes expanded.
 */
@Suppress("LongParameterList")
fun LazyListScope.downloadAlbumSections(
    groups: List<DownloadAlbumGroup>,
    expanded: List<Long>,
    statuses: Map<Long, SongDownloadStatus>,
    progress: Map<Long, Int>,
    onToggle: (Long) -> Unit,
    onTrackClick: (TrackSummary) -> Unit,
    onRetry: ((TrackSummary) -> Unit)?,
    onRemove: ((Long) -> Unit)?
) {
    // Header keys use the album id and row keys use the track id, with different prefixes, so a
    // header key cannot collide with a row key.
    groups.forEach { group ->
        item(key = "download-album-${group.albumId}") {
            // Counts are recomputed from statuses on every composition of the header, so they
            // follow status changes without changing the group itself.
            val downloaded = group.tracks.count { statuses[it.id] == SongDownloadStatus.Downloaded }
            val downloading = group.tracks.count { statuses[it.id] == SongDownloadStatus.Downloading }
            val failed = group.tracks.count { statuses[it.id] == SongDownloadStatus.Failed }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 76.dp)
                    .testTag("download-album-${group.albumId}")
                    .clickable(role = Role.Button) { onToggle(group.albumId) }
                    .padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // group.tracks is never empty, because groups come from groupBy over at least one
                // track, so first() cannot throw when the album or its cover is missing.
                AsyncImage(
                    model = group.album?.coverUrl ?: group.tracks.first().coverUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(56.dp)
                        .clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop
                )
                // The weight lets the title column take the space left after the cover and the
                // chevron, so a long title is ellipsized rather than pushing the icon out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        (group.album?.title ?: "其他专辑"),
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // The downloaded count is always shown, while downloading and failed only
                    // appear when above zero; 3 downloaded, 0 downloading and 1 failed gives "已下载
                    // 3 首 · 失败 1 首".
                    val status = listOfNotNull(
                        "已下载 $downloaded 首",
                        "下载中 $downloading 首".takeIf { downloading > 0 },
                        "失败 $failed 首".takeIf { failed > 0 }
                    ).joinToString(" · ")
                    Text(
                        status,
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // Icon and description both follow membership in expanded, so screen readers
                // announce the action a tap will take.
                Icon(
                    if (group.albumId in expanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                    contentDescription = if (group.albumId in expanded) {
                        "收起下载列表"
                    } else {
                        "展开下载列表"
                    },
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
        if (group.albumId in expanded) {
            items(
                count = group.tracks.size,
                key = { index -> "download-${group.tracks[index].id}" }
            ) { index ->
                val track = group.tracks[index]
                // The status is read again per row instead of being taken from the grouping, so a
                // row reflects the current map.
                val status = statuses[track.id]
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clickable { onTrackClick(track) }
                        .padding(start = 14.dp, top = 6.dp, bottom = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        TrackTitleWithBadges(
                            track = track,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // A Downloading track with no progress entry or 0% shows the waiting text;
                        // any other value is shown as a percentage. The else branch covers
                        // Downloaded and any other status value.
                        val label = when (status) {
                            SongDownloadStatus.Downloading -> {
                                val value = progress[track.id] ?: 0
                                if (value == 0) "等待下载 / 连接中" else "下载中 ${progress[track.id]}%"
                            }
                            SongDownloadStatus.Failed -> "下载失败"
                            else -> "已下载 · 可离线播放"
                        }
                        Text(
                            label,
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    // Only failed rows can show retry and only downloaded rows can show remove;
                    // downloading rows get no button. Passing null for a callback hides its button
                    // entirely.
                    if (status == SongDownloadStatus.Failed && onRetry != null) {
                        IconButton(onClick = { onRetry(track) }) {
                            Icon(
                                Icons.Rounded.Download,
                                contentDescription = "重新下载《${track.title}》",
                                tint = MaterialTheme.colorScheme.primary
                            )
                        }
                    } else if (status == SongDownloadStatus.Downloaded && onRemove != null) {
                        IconButton(onClick = { onRemove(track.id) }) {
                            Icon(
                                Icons.Rounded.Close,
                                contentDescription = "移除《${track.title}》下载",
                                tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.78f)
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Draws nothing when onDownload is null, so callers can hide the action just by leaving out the
 * callback.
 */
@Composable
fun AlbumDownloadAction(
    tracks: List<TrackSummary>,
    statuses: Map<Long, SongDownloadStatus>,
    onDownload: (() -> Unit)?
) {
    if (onDownload == null) return
    val downloaded = tracks.count { statuses[it.id] == SongDownloadStatus.Downloaded }
    val downloading = tracks.count { statuses[it.id] == SongDownloadStatus.Downloading }
    // Anything not downloaded and not downloading counts as not downloaded, including failed
    // tracks and tracks with no status, so these keep the button enabled for another attempt.
    val notDownloaded = tracks.count {
        statuses[it.id] != SongDownloadStatus.Downloaded && statuses[it.id] != SongDownloadStatus.Downloading
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reads as downloaded over total, with a downloading count added only when above zero; for
        // example 4 of 10 done with 2 running shows "已下载 4 / 10 · 下载中 2".
        Text(
            "已下载 $downloaded / ${tracks.size}" +
                (if (downloading > 0) " · 下载中 $downloading" else ""),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        // The button is disabled once every track is downloaded or downloading; an empty track
        // list also gives zero and disables it.
        TextButton(
            onClick = onDownload,
            enabled = notDownloaded > 0,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .testTag("download-album")
        ) {
            Icon(
                if (downloaded == tracks.size && tracks.isNotEmpty()) {
                    Icons.Rounded.DownloadDone
                } else {
                    Icons.Rounded.Download
                },
                contentDescription = null,
                modifier = Modifier.size(20.dp)
            )
            Text(
                if (downloaded == tracks.size && tracks.isNotEmpty()) "已全部下载" else "下载整张",
                modifier = Modifier.padding(start = 6.dp)
            )
        }
    }
}
