/*
 * Browses the catalog in one of three modes from five saveable pieces of UI state: mode, relation
 * filter, query, whether the search field is open, and whether the filter sheet is shown. Each
 * recomposition derives the track, album and favourite lists from LibraryUiState, applying the
 * relation filter first and the trimmed query second. A header row swaps between a search button
 * and a text field beside a filter button, chips choose the mode, and a summary row with a clear
 * button appears while any filter is active. The results area is a grid for albums or a list for
 * tracks and favourites; the download statuses and callbacks reach only the two track lists.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.theme.secondaryText
import com.peldenia.music.ui.library.ComposableSingletonsCatalogWorkspaceKt as Singletons

/**
 * Browses the catalog as albums, songs or favourites, searched by title and filtered by how the
 * songs relate (OT versions, accompaniment, music video).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Suppress("UNCHECKED_CAST")
@Composable
fun CatalogWorkspace(
    state: LibraryUiState,
    favoriteIds: Set<Long>,
    onOpenAlbum: (Long) -> Unit,
    onTrackClick: (TrackSummary) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    downloadStatuses: Map<Long, SongDownloadStatus> = emptyMap(),
    onDownloadTrack: ((TrackSummary) -> Unit)? = null,
    onRemoveDownload: ((Long) -> Unit)? = null,
) {
    // Enum values are Serializable, so rememberSaveable can keep them across rotation and process
    // recreation.
    var mode by rememberSaveable { mutableStateOf(CatalogMode.Albums) }
    var relation by rememberSaveable { mutableStateOf(CatalogRelation.All) }
    var query by rememberSaveable { mutableStateOf("") }
    var searching by rememberSaveable { mutableStateOf(false) }
    var showFilters by rememberSaveable { mutableStateOf(false) }
    val albumLookup = remember(state.albums) { state.albums.associateBy(Album::id) }
    // Trimmed so stray spaces do not filter; an empty needle matches every title because
    // contains("") is true. For example "  Rain " searches for "Rain".
    val needle = query.trim()
    // Filtered by relation alone, before the query, so the album filter below can check whether an
    // album holds any related track regardless of search.
    val relatedTracks = state.tracks.filter(relation::matches)
    val tracks = relatedTracks.filter { it.title.contains(needle, ignoreCase = true) }
    // An album matches by its title or subtitle, and a relation filter keeps albums holding a
    // related track.
    val albums = state.albums.filter { album ->
        (album.title.contains(needle, ignoreCase = true) || album.subtitle.contains(needle, ignoreCase = true)) &&
            (relation == CatalogRelation.All || relatedTracks.any { it.albumId == album.id })
    }
    // Taken from the already filtered tracks, so search and relation apply to favourites too;
    // favourite ids with no loaded track simply never appear.
    val favorites = tracks.filter { it.id in favoriteIds }
    // Counts only the list for the current mode, which is what the summary row reports.
    val resultCount = when (mode) {
        CatalogMode.Albums -> albums.size
        CatalogMode.Tracks -> tracks.size
        CatalogMode.Favorites -> favorites.size
    }

    Column(modifier = modifier.fillMaxSize().testTag("catalog-workspace")) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 14.dp, end = 20.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Closing the field also clears the query, so a hidden field never keeps filtering the
            // results.
            if (searching) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f).testTag("catalog-search-field"),
                    placeholder = Singletons.searchPlaceholder,
                    trailingIcon = {
                        IconButton(
                            onClick = {
                                searching = false
                                query = ""
                            },
                            content = Singletons.closeSearchIcon,
                        )
                    },
                    singleLine = true,
                )
            } else {
                FilledTonalButton(onClick = { searching = true }, content = Singletons.searchButtonContent)
                // Pushes the filter button to the end of the row while the search field is closed.
                Spacer(Modifier.weight(1f))
            }
            OutlinedButton(onClick = { showFilters = true }, content = Singletons.filterButtonContent)
        }
        Row(
            modifier = Modifier.padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per CatalogMode entry in declaration order; selecting one only swaps the
            // list shown, since all three lists are always computed.
            CatalogMode.entries.forEach { entry ->
                FilterChip(selected = mode == entry, onClick = { mode = entry }, label = { Text(entry.title) })
            }
        }
        // A query of only spaces trims to empty and does not show this row; clearing resets query
        // and relation but leaves the search field open.
        if (needle.isNotEmpty() || relation != CatalogRelation.All) {
            Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$resultCount 个结果 · ${relation.label}",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.secondaryText,
                )
                TextButton(
                    onClick = {
                        query = ""
                        relation = CatalogRelation.All
                    },
                    content = Singletons.clearLabel,
                )
            }
        }
        // The error row sits above the results, so the current lists stay visible while onRetry
        // runs.
        state.errorMessage?.let { message ->
            Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.secondaryText)
                TextButton(onClick = onRetry, content = Singletons.retrySyncLabel)
            }
        }
        when (mode) {
            // Adaptive columns at least 148dp wide: a 360dp-wide screen leaves 320dp after the
            // 20dp padding, and (320 + 14) / (148 + 14) gives 2 columns.
            CatalogMode.Albums -> LazyVerticalGrid(
                columns = GridCells.Adaptive(148.dp),
                modifier = Modifier.weight(1f).testTag("catalog-results"),
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items(
                    count = albums.size,
                    key = ItemKeyByIndex({ (it as Album).id }, albums) as (Int) -> Any,
                    contentType = ItemContentTypeByIndex(DefaultItemContentType, albums),
                ) { index ->
                    val album = albums[index]
                    // Remembered per album and callback, so a tile gets a new action only when
                    // either changes.
                    AlbumTile(album, remember(onOpenAlbum, album) { AlbumSelectAction(onOpenAlbum, album) })
                }
            }

            CatalogMode.Tracks -> {
                // The content, keys and content types all index into tracks, so they must be given
                // the same list.
                val trackContent = TrackItemContent(tracks, albumLookup, onTrackClick, downloadStatuses, onDownloadTrack, onRemoveDownload)
                LazyColumn(modifier = Modifier.weight(1f).testTag("catalog-results")) {
                    items(
                        count = tracks.size,
                        key = ItemKeyAt(trackIdGetter, tracks),
                        contentType = ItemContentTypeAt(NullContentType, tracks),
                    ) { index -> trackContent(this, index) }
                }
            }

            CatalogMode.Favorites -> {
                // Same track rows as the Tracks mode, over the favourites list.
                val favoriteContent = TrackItemContent(favorites, albumLookup, onTrackClick, downloadStatuses, onDownloadTrack, onRemoveDownload)
                LazyColumn(modifier = Modifier.weight(1f).testTag("catalog-results")) {
                    items(
                        count = favorites.size,
                        key = FavoriteItemKeyAt(trackIdGetter, favorites),
                        contentType = FavoriteItemContentTypeAt(FavoriteNullContentType, favorites),
                    ) { index -> favoriteContent(this, index) }
                }
            }
        }
    }
    // The sheet is a sibling of the Column, so it overlays the whole workspace; picking a chip
    // changes relation immediately and the results update behind it. The show-results button only
    // closes the sheet, and clearing here resets the relation but keeps the query.
    if (showFilters) {
        ModalBottomSheet(
            onDismissRequest = { showFilters = false },
            dragHandle = Singletons.emptyDragHandle,
        ) {
            Column(
                modifier = Modifier.padding(start = 20.dp, end = 20.dp, bottom = 28.dp, top = 20.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                CatalogRelation.entries.forEach { entry ->
                    FilterChip(selected = relation == entry, onClick = { relation = entry }, label = { Text(entry.label) })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = { relation = CatalogRelation.All }, content = Singletons.clearFiltersLabel)
                    Button(onClick = { showFilters = false }, content = Singletons.showResultsLabel)
                }
            }
        }
    }
}
