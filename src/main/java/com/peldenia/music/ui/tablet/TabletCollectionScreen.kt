/*
 * Builds the tablet collection screen as one scrolling list with a header, a favorites section and
 * a section of local downloads grouped by album. Each recomposition filters the library state's
 * tracks by the favorite ID set and by download status, and derives the album groups. Favorite
 * rows are drawn by the private row composable, whose subtitle comes from a lookup of album titles
 * by ID. The set of expanded download albums lives in saveable state, and the toggle callback
 * handed to the download sections updates it. Playback, download and removal all go back to the
 * caller through callbacks.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.TrackTitleWithBadges
import com.peldenia.music.ui.library.LibraryUiState
import com.peldenia.music.ui.library.downloadAlbumGroups
import com.peldenia.music.ui.library.downloadAlbumSections

@Composable
fun TabletCollectionScreen(
    state: LibraryUiState,
    favoriteIds: Set<Long>,
    downloadStatuses: Map<Long, SongDownloadStatus>,
    onTrackClick: (TrackSummary) -> Unit,
    onPlayFavorites: (List<TrackSummary>) -> Unit,
    onRemoveDownload: ((Long) -> Unit)?,
    downloadProgress: Map<Long, Int> = emptyMap(),
    onDownloadTrack: ((TrackSummary) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Filtering state.tracks keeps the library's order, not the order of favoriteIds, and that
    // order is the one "play all" receives.
    val favoriteTracks = state.tracks.filter { it.id in favoriteIds }
    // Only tracks whose status is exactly Downloaded count here. This count feeds the section
    // label only, while the empty message below depends on the album groups.
    val downloadedTracks = state.tracks.filter { downloadStatuses[it.id] == SongDownloadStatus.Downloaded }
    val downloadAlbumGroups = downloadAlbumGroups(state.albums, state.tracks, downloadStatuses)
    // Expanded album IDs are kept in saved state, so an opened album stays open when the screen is
    // recreated.
    val expandedDownloadAlbums = rememberSaveable { mutableStateOf<List<Long>>(emptyList()) }
    // The map is rebuilt only when state.albums changes, not on every recomposition.
    val albumLookup = remember(state.albums) { state.albums.associateBy { it.id } }
    // The header and section labels are fixed literals. The two section labels add their live
    // track counts at the end.
    val displayTitle = "\u6211\u7684\u97f3\u4e50"
    val favoritesLabel = "\u6211\u7684\u6536\u85cf \u00b7 ${favoriteTracks.size}"
    val localDownloadsLabel = "\u672c\u5730\u4e0b\u8f7d \u00b7 ${downloadedTracks.size}"
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("tablet-collection-screen"),
        contentPadding = PaddingValues(horizontal = 30.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(bottom = 14.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = displayTitle,
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        text = "\u6536\u85cf\u4e0e\u5df2\u4e0b\u8f7d\u5185\u5bb9",
                        modifier = Modifier.padding(top = 4.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The play-all button is hidden when there are no favorites, so onPlayFavorites
                // never gets an empty list.
                if (favoriteTracks.isNotEmpty()) {
                    Button(onClick = { onPlayFavorites(favoriteTracks) }) {
                        Text(text = TabletTranslations.playAll)
                    }
                }
            }
        }
        item {
            Text(
                text = favoritesLabel,
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        if (favoriteTracks.isEmpty()) {
            item {
                EmptyCollectionMessage(TabletTranslations.noFavorites)
            }
        } else {
            // LazyColumn keys must be unique across the whole list. The "favorite-" prefix stops
            // these rows from clashing with another item keyed by the bare track ID.
            items(
                items = favoriteTracks,
                key = { track -> "favorite-${track.id}" },
            ) { track ->
                CollectionTrackRow(
                    track = track,
                    albumTitle = albumLookup[track.albumId]?.title.orEmpty(),
                    onClick = { onTrackClick(track) },
                )
            }
        }
        item {
            Text(
                text = localDownloadsLabel,
                modifier = Modifier.padding(top = 24.dp, bottom = 4.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // The fallback message is chosen by whether any album groups exist, not by the
        // downloaded-track count shown in the label.
        if (downloadAlbumGroups.isEmpty()) {
            item {
                EmptyCollectionMessage(TabletTranslations.downloadsEmpty)
            }
        } else {
            // These arguments are positional, so their order must match the helper's parameter
            // order: groups, expanded IDs, statuses, progress, toggle, then the three track
            // callbacks.
            downloadAlbumSections(
                downloadAlbumGroups,
                expandedDownloadAlbums.value,
                downloadStatuses,
                downloadProgress,
                { albumId ->
                    expandedDownloadAlbums.value = if (albumId in expandedDownloadAlbums.value) {
                        expandedDownloadAlbums.value - albumId
                    } else {
                        expandedDownloadAlbums.value + albumId
                    }
                },
                onTrackClick,
                onDownloadTrack,
                onRemoveDownload,
            )
        }
    }
}

/**
 * Draws one tappable track row with a 56dp cropped cover, the title with badges and a muted album
 * subtitle. The whole row takes the click, and the minimum height keeps rows even when the text is
 * short.
 */
@Composable
private fun CollectionTrackRow(
    track: TrackSummary,
    albumTitle: String,
    onClick: () -> Unit,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 70.dp)
            .clickable(onClick = onClick)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(13.dp),
    ) {
        AsyncImage(
            model = track.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .size(56.dp)
                .clip(MaterialTheme.shapes.extraSmall),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier.weight(1f),
        ) {
            TrackTitleWithBadges(
                track = track,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = albumTitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // With no trailing content, a decorative play icon marks the row as playable. Otherwise
        // the caller's content replaces the icon.
        if (trailing == null) {
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
        } else {
            trailing()
        }
    }
}

/**
 * Shows a full-width muted placeholder line. Its vertical padding keeps an empty section about as
 * tall as a short list.
 */
@Composable
internal fun EmptyCollectionMessage(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 18.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
