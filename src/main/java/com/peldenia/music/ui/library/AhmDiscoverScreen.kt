/*
 * Builds the phone's discover list as one LazyColumn from a LibraryUiState snapshot, deriving
 * everything on each recomposition from state.albums, state.tracks and state.latestSettings. It
 * picks a latest album, resolves the latest track ids against the loaded tracks, draws today's
 * picks from a saveable seed, and orders albums newest first. Each section appears only when its
 * data exists: an error row with retry, the latest-work card, today's picks with a reshuffle
 * button, then horizontal rows of new albums and collaborators. Every lazy section hands the same
 * list to its index-based key, content-type and content helpers, so count, keys and rows stay
 * aligned.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.theme.secondaryText

/**
 * The phone's discover list: the latest work with its tracks, today's picks (reshuffled on
 * demand), new albums and collaborators.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun AhmDiscoverScreen(
    state: LibraryUiState,
    onOpenAlbum: (Long) -> Unit,
    onTrackClick: (TrackSummary) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val albums = state.albums
    // Keyed on the albums list instance, so the id map is rebuilt only when the state delivers a
    // new list, not on every recomposition.
    val albumLookup = remember(albums) { albums.associateBy(Album::id) }
    // The album the settings name, else the newest by release date.
    val latestAlbum = state.latestSettings.albumId?.let(albumLookup::get)
        ?: albums.maxByOrNull(Album::releaseDate)
    val tracks = state.tracks
    // Keeps the settings' order and drops ids with no loaded track, so trackIds [7, 99, 3] with no
    // track 99 yields tracks 7 then 3; a repeated id gives a repeated row.
    val latestTracks = state.latestSettings.trackIds.mapNotNull { id -> tracks.find { it.id == id } }
    // Bumping the seed reshuffles today's picks; it is saveable, so a rotation keeps them.
    var todayRefreshSeed by rememberSaveable { mutableLongStateOf(System.nanoTime()) }
    // Cached until tracks or the seed changes, so ordinary recompositions keep the same picks; ids
    // returned for the seed are mapped back through trackById, and any id without a track is
    // dropped.
    val todayTracks = remember(tracks, todayRefreshSeed) {
        val trackById = tracks.associateBy(TrackSummary::id)
        todayListeningTrackIds(tracks.map(TrackSummary::id), todayRefreshSeed, 6).mapNotNull(trackById::get)
    }
    // Not remembered, so it is resorted on every recomposition; it includes the latest album as
    // well.
    val newAlbums = albums.sortedByDescending(Album::releaseDate)
    // Built over todayTracks, the same list the keys and content types below index into.
    val todayContent = LegacyDiscoverItemContent(todayTracks, albumLookup, onTrackClick)
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("ahm-discover"),
        contentPadding = PaddingValues(bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(content = ComposableSingletonsLibraryScreenKt.brandHeaderPaddedItem)
        // A non-null error adds a row above the content rather than replacing it, so stale lists
        // stay visible while onRetry runs.
        state.errorMessage?.let { message ->
            item {
                Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.secondaryText)
                    TextButton(onClick = onRetry, content = ComposableSingletonsAhmDiscoverScreenKt.retryLabel)
                }
            }
        }
        // The card is omitted only when no album resolves: a settings albumId missing from the
        // lookup falls back to the newest album, and an empty album list leaves latestAlbum null.
        latestAlbum?.let { album ->
            item {
                LatestWork(
                    album = album,
                    tracks = latestTracks,
                    albumLookup = albumLookup,
                    onOpen = remember(onOpenAlbum, album) { LegacyDiscoverOpenAlbumAction(onOpenAlbum, album) },
                    // Opening the album first makes its tracks the queue of the first one.
                    onPlay = {
                        albumTracksInWebsiteOrder(tracks.filter { it.albumId == album.id }).firstOrNull()?.let { first ->
                            onOpenAlbum(album.id)
                            // When the album has no loaded tracks, firstOrNull is null and neither
                            // callback runs, so the play button does nothing.
                            onTrackClick(first)
                        }
                    },
                    onTrackClick = onTrackClick,
                )
            }
        }
        // Empty picks hide the header too, so the reshuffle button is unreachable until tracks
        // load.
        if (todayTracks.isNotEmpty()) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.weight(1f)) {
                        ComposableSingletonsLibraryScreenKt.todayListenSectionHeaderItem(this@item)
                    }
                    // Adding one changes the remember key for todayTracks, which draws a new set
                    // of picks; the bumped seed is what survives a configuration change.
                    IconButton(
                        onClick = { todayRefreshSeed += 1L },
                        modifier = Modifier.padding(end = 8.dp),
                        content = ComposableSingletonsAhmDiscoverScreenKt.reshuffleTodayIcon,
                    )
                }
            }
            // Keys and content types are computed per index from todayTracks, so passing a
            // different list here than to todayContent would key rows against the wrong tracks.
            items(
                count = todayTracks.size,
                key = LegacyDiscoverItemKey(legacyDiscoverTrackId as (Any?) -> Any, todayTracks),
                contentType = LegacyDiscoverItemContentType(LegacyDiscoverDefaultContentType, todayTracks),
            ) { index -> todayContent(this, index) }
        }
        if (newAlbums.isNotEmpty()) {
            item(content = ComposableSingletonsLibraryScreenKt.newAlbumsSectionHeaderItem)
            item {
                // Tapping a tile opens the album by id only; nothing is played.
                val albumContent = LegacyAlbumsItemContent(newAlbums) { album -> onOpenAlbum(album.id) }
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keys, content types and albumContent all index into newAlbums, so each index
                    // names the same album in all three.
                    items(
                        count = newAlbums.size,
                        key = LegacyDiscoverNestedItemKey(legacyDiscoverAlbumId as (Any?) -> Any, newAlbums),
                        contentType = LegacyAlbumsContentType(LegacyDiscoverNestedDefaultContentType, newAlbums),
                    ) { index -> albumContent(this, index) }
                }
            }
        }
        // Collaborators come straight from the state, unsorted and unfiltered.
        if (state.collaborators.isNotEmpty()) {
            item(content = ComposableSingletonsLibraryScreenKt.collaboratorsSectionHeaderItem)
            item {
                val collaborators = state.collaborators
                val collaboratorContent = LegacyCollaboratorsItemContent(collaborators)
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    items(
                        count = collaborators.size,
                        key = LegacyCollaboratorsKey(legacyDiscoverCollaboratorId as (Any?) -> Any?, collaborators) as (Int) -> Any,
                        contentType = LegacyCollaboratorsContentType(LegacyCollaboratorsNoContentType, collaborators),
                    ) { index -> collaboratorContent(this, index) }
                }
            }
        }
    }
}

/**
 * Draws the latest album card and then one TrackRow per given track; an empty tracks list leaves
 * just the card. The view button calls onOpen and the round button calls onPlay, so what each does
 * is decided by the caller.
 */
@Composable
private fun LatestWork(
    album: Album,
    tracks: List<TrackSummary>,
    albumLookup: Map<Long, Album>,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onTrackClick: (TrackSummary) -> Unit,
) {
    Column(modifier = Modifier.padding(horizontal = 20.dp)) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
        ) {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Cover(url = album.coverUrl, title = album.title, modifier = Modifier.size(104.dp))
                // Weighted so the text column takes whatever width the 104dp cover and 56dp play
                // button leave.
                Column(modifier = Modifier.weight(1f)) {
                    Surface(
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.13f),
                        content = ComposableSingletonsLibraryScreenKt.latestAlbumsLabel,
                    )
                    // Limited to two lines with an ellipsis so a long title cannot push the view
                    // button down indefinitely.
                    Text(
                        album.title,
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        album.releaseDate.displayDate(),
                        color = MaterialTheme.colorScheme.secondaryText,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    FilledTonalButton(
                        onClick = onOpen,
                        modifier = Modifier.padding(top = 8.dp),
                        content = ComposableSingletonsAhmDiscoverScreenKt.viewAlbumButtonContent,
                    )
                }
                IconButton(
                    onClick = onPlay,
                    modifier = Modifier.size(56.dp),
                    content = ComposableSingletonsLibraryScreenKt.playLatestAlbumIcon,
                )
            }
        }
        // The latest tracks the settings name, beneath the album.
        tracks.forEach { track ->
            TrackRow(
                track = track,
                artistName = albumLookup[track.albumId]?.title.orEmpty(),
                onClick = { onTrackClick(track) },
                artworkUrl = albumLookup[track.albumId]?.coverUrl.orEmpty(),
            )
        }
    }
}
