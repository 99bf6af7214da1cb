/*
 * Builds the tablet discover screen as one vertically scrolling list from a LibraryUiState
 * snapshot. The main composable derives the featured album, its track list, today's picks and the
 * lookup maps, then emits list items in a fixed order: header, featured band, today's grid, newest
 * albums and videos. The featured band, album row and video row are skipped when their data is
 * missing. A saveable seed chooses today's picks, and bumping it recomputes them. Clicks are
 * reported back through the album-id, track, video and retry callbacks; nothing here changes the
 * state.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.ui.TrackTitleWithBadges
import com.peldenia.music.ui.adaptive.WindowLayoutMode
import com.peldenia.music.ui.library.LibraryUiState
import com.peldenia.music.ui.library.todayListeningTrackIds

/**
 * Expanded gives 3 columns and every other mode gives 2. The screen uses this value both to chunk
 * today's tracks into rows and to count the padding spacers, so the two always agree.
 */
internal fun tabletDiscoverColumns(mode: WindowLayoutMode): Int =
    if (mode == WindowLayoutMode.Expanded) 3 else 2

/**
 * Every derived value is recomputed from state on recomposition. Only the id maps and today's
 * picks are remembered, each keyed on the inputs it reads.
 */
@Composable
fun TabletDiscoverScreen(
    state: LibraryUiState,
    mode: WindowLayoutMode,
    onOpenAlbum: (Long) -> Unit,
    onTrackClick: (TrackSummary) -> Unit,
    onVideoClick: (VideoSummary) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    val albums = state.albums
    // Rebuilt only when albums changes. If two albums share an id, associateBy keeps the later
    // one.
    val albumById = remember(albums) { albums.associateBy(Album::id) }
    // The configured albumId wins only if it resolves to a loaded album. Otherwise the album with
    // the greatest releaseDate is used, which is compared as a string, so "2024-03-01" beats
    // "2023-12-31". This is null when albums is empty and no configured id matches.
    val featuredAlbum = state.latestSettings.albumId?.let(albumById::get)
        ?: albums.maxByOrNull(Album::releaseDate)
    val tracks = state.tracks
    // Configured ids keep their configured order, and ids with no loaded track are dropped. For
    // example, [7, 99] with 99 missing yields only track 7. Only when none resolve does this fall
    // back to the first four tracks, so [99] yields tracks.take(4).
    val latestTracks = state.latestSettings.trackIds
        .mapNotNull { trackId -> tracks.find { it.id == trackId } }
        .ifEmpty { tracks.take(4) }
    // Bumping the seed reshuffles today's picks.
    var todayRefreshSeed by rememberSaveable { mutableLongStateOf(System.nanoTime()) }
    // Recomputed when the track list or the seed changes. The seed starts from System.nanoTime()
    // and is saveable, so a fresh screen gets a new draw but a configuration change keeps the same
    // one.
    val todayTrackIds = remember(tracks, todayRefreshSeed) {
        todayListeningTrackIds(tracks.map(TrackSummary::id), todayRefreshSeed, 6)
    }
    // Built separately from the album map because today's picks are resolved by id here, while the
    // other track lookups use a linear find.
    val trackById = remember(tracks) { tracks.associateBy(TrackSummary::id) }
    // Ids that no longer map to a loaded track are dropped silently, so the grid can hold fewer
    // tiles than were requested.
    val todayTracks = todayTrackIds.mapNotNull(trackById::get)

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .testTag("tablet-discover-screen"),
        contentPadding = PaddingValues(
            start = 28.dp,
            top = 22.dp,
            end = 28.dp,
            bottom = 34.dp
        ),
        verticalArrangement = Arrangement.spacedBy(26.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.Bottom) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "AHM / CHROMATIC STAGE",
                        color = MaterialTheme.colorScheme.secondary,
                        style = MaterialTheme.typography.labelMedium
                    )
                    Text(
                        "声音舞台。",
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // This label appears only while cached data is shown, and tapping it calls
                // onRetry.
                if (state.showingCachedData) {
                    Text(
                        "已显示本地音乐 · 点击刷新",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier
                            .clickable(onClick = onRetry)
                            .padding(10.dp)
                    )
                }
            }
        }

        // When featuredAlbum is null the band item is not emitted at all. With an album but no
        // tracks, the band still renders its artwork and headings with an empty list.
        featuredAlbum?.let { album ->
            item {
                FeaturedAlbumBand(
                    album = album,
                    tracks = latestTracks,
                    albumById = albumById,
                    onOpenAlbum = onOpenAlbum,
                    onTrackClick = onTrackClick
                )
            }
        }

        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionHeading(
                    "今日聆听",
                    "每次打开，都是不同的六首歌",
                    modifier = Modifier.weight(1f)
                )
                // Adding one changes a remember key of todayTrackIds, which forces a new pick. The
                // new seed is also saved across recreation.
                IconButton(
                    onClick = { todayRefreshSeed += 1L }
                ) {
                    Icon(Icons.Rounded.Refresh, contentDescription = "刷新今日聆听")
                }
            }
        }
        // With five tracks, Expanded gives rows of [3, 2] and the other modes give [2, 2, 1].
        val todayRows = todayTracks.chunked(tabletDiscoverColumns(mode))
        // Keys join the row's track ids, so [12, 5, 40] becomes "12-5-40". Lazy list keys must be
        // unique, which requires distinct id sequences per row. Changing the column count regroups
        // the rows and therefore changes every key.
        items(
            todayRows,
            key = { row -> row.joinToString("-") { it.id.toString() } }
        ) { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The album subtitle falls back to an empty string when the track's albumId is not
                // among the loaded albums.
                row.forEach { track ->
                    TodayTrackTile(
                        summary = track,
                        albumTitle = albumById[track.albumId]?.title.orEmpty(),
                        onClick = { onTrackClick(track) },
                        modifier = Modifier.weight(1f)
                    )
                }
                // Keep tiles of a short last row the same width as the others.
                repeat(tabletDiscoverColumns(mode) - row.size) {
                    // Each spacer takes one weight share, just as a tile does. With 3 columns and
                    // a last row of one tile, two spacers fill the rest.
                    Spacer(modifier = Modifier.weight(1f))
                }
            }
        }

        // The heading and row are emitted together or not at all, so no empty section appears.
        if (albums.isNotEmpty()) {
            item { SectionHeading("全新发售", "专辑陈列区") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // The newest twelve albums, ordered by descending releaseDate string. This
                    // runs inside the LazyRow content builder rather than being remembered. Item
                    // keys are album ids and must be unique.
                    val sortedAlbums = albums.sortedByDescending(Album::releaseDate).take(12)
                    items(sortedAlbums, key = { it.id }) { album ->
                        AlbumTile(album, onClick = { onOpenAlbum(album.id) })
                    }
                }
            }
        }

        // Like the album section, this pair of items is emitted only when there is at least one
        // video.
        if (state.videos.isNotEmpty()) {
            item { SectionHeading("MUSIC VIDEO", "视频窗口") }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Sorted by title with String ordering, which is case-sensitive, then capped
                    // at ten. Video ids serve as row keys and must be unique.
                    val videos = state.videos.sortedBy { it.title }.take(10)
                    items(videos, key = { it.id }) { video ->
                        VideoTile(video, onClick = { onVideoClick(video) })
                    }
                }
            }
        }
    }
}

/**
 * Shows the featured album's artwork next to or above its track list, choosing the arrangement
 * from the width actually given to the band rather than from the window mode.
 */
@Composable
private fun FeaturedAlbumBand(
    album: Album,
    tracks: List<TrackSummary>,
    albumById: Map<Long, Album>,
    onOpenAlbum: (Long) -> Unit,
    onTrackClick: (TrackSummary) -> Unit
) {
    Surface(
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.surface
    ) {
        BoxWithConstraints {
            // Below 600dp the artwork fills the width at a 1.3 ratio, so 520dp wide gives 400dp
            // tall, and the list sits beneath it. At 600dp or more the artwork is fixed at 256 by
            // 364dp, and the list takes the remaining width through weight.
            if (maxWidth < 600.dp) {
                Column {
                    FeaturedAlbumArtwork(
                        album = album,
                        onOpenAlbum = onOpenAlbum,
                        modifier = Modifier.fillMaxWidth().aspectRatio(1.3f)
                    )
                    FeaturedTrackList(
                        tracks = tracks,
                        albumById = albumById,
                        onTrackClick = onTrackClick,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            } else {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    FeaturedAlbumArtwork(
                        album = album,
                        onOpenAlbum = onOpenAlbum,
                        modifier = Modifier.width(256.dp).height(364.dp)
                    )
                    FeaturedTrackList(
                        tracks = tracks,
                        albumById = albumById,
                        onTrackClick = onTrackClick,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
        }
    }
}

/**
 * Stacks the cover image, a darkening gradient and the title texts in one Box. Clicking anywhere
 * on it opens the album by id.
 */
@Composable
private fun FeaturedAlbumArtwork(
    album: Album,
    onOpenAlbum: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.clickable { onOpenAlbum(album.id) },
        contentAlignment = Alignment.TopStart
    ) {
        AsyncImage(
            model = album.coverUrl,
            contentDescription = album.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize()
        )
        // Drawn after the image, so it lies on top of it. The gradient runs from transparent at
        // the top to 80 percent black at the bottom, behind the white title and date.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(Color.Transparent, Color.Black.copy(alpha = .8f))
                    )
                )
        )
        // Pinned to the bottom-left corner over the darkest part of the gradient, while the Box's
        // default alignment stays top-start.
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(22.dp)
        ) {
            Text(
                "01 / STUDIO RELEASE",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                album.title,
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp)
            )
            Text(
                album.releaseDate,
                color = Color.White.copy(alpha = .78f),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/**
 * Lists the given tracks as numbered, clickable rows, each showing its title badges, album title
 * and a play icon.
 */
@Composable
private fun FeaturedTrackList(
    tracks: List<TrackSummary>,
    albumById: Map<Long, Album>,
    onTrackClick: (TrackSummary) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.padding(24.dp)) {
        Text(
            "FRESH SOUNDS",
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.labelMedium
        )
        Text(
            "从这里开始聆听",
            style = MaterialTheme.typography.headlineSmall,
            modifier = Modifier.padding(top = 8.dp, bottom = 16.dp)
        )
        // Caps the list at four rows even when more configured ids resolved upstream.
        tracks.take(4).forEachIndexed { index, track ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 64.dp)
                    .clickable { onTrackClick(track) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Zero-padded one-based numbering, so index 0 shows "01". The take(4) cap keeps it
                // to two digits.
                Text(
                    (index + 1).toString().padStart(2, '0'),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelMedium
                )
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp)
                ) {
                    TrackTitleWithBadges(
                        track = track,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Left blank when the track's album is not loaded.
                    Text(
                        albumById[track.albumId]?.title.orEmpty(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Carries the track title in its description, so each row's play action is
                // announced distinctly.
                Icon(
                    Icons.Rounded.PlayArrow,
                    contentDescription = "播放${track.title}",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}

/**
 * A fixed-height tile whose whole surface, padding included, is the click target, because
 * clickable comes before padding. Clip comes before background, so the translucent fill follows
 * the rounded shape.
 */
@Composable
internal fun TodayTrackTile(
    summary: TrackSummary,
    albumTitle: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier
            .height(82.dp)
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surface.copy(alpha = .72f))
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cover and play icon have null descriptions, so accessibility reads only the title
        // and album text.
        AsyncImage(
            model = summary.coverUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(62.dp)
                .clip(MaterialTheme.shapes.extraSmall)
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = 12.dp)
        ) {
            // The Column takes all width left between the 62dp cover and the icon, so long titles
            // shrink it rather than pushing the icon out.
            TrackTitleWithBadges(
                track = summary,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                albumTitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1
            )
        }
        Icon(
            Icons.Rounded.PlayArrow,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary
        )
    }
}

/**
 * A fixed 154dp-wide column with a square cover clipped to the small shape, followed by a one-line
 * title and the release date.
 */
@Composable
internal fun AlbumTile(album: Album, onClick: () -> Unit) {
    Column(modifier = Modifier.width(154.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = album.coverUrl,
            contentDescription = album.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(MaterialTheme.shapes.small)
        )
        Text(
            album.title,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 9.dp)
        )
        Text(
            album.releaseDate,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * At 244dp wide with a 16:9 ratio, the thumbnail is about 137dp tall. The album title line is
 * capped at one line without an ellipsis.
 */
@Composable
private fun VideoTile(summary: VideoSummary, onClick: () -> Unit) {
    Column(modifier = Modifier.width(244.dp).clickable(onClick = onClick)) {
        AsyncImage(
            model = summary.coverUrl,
            contentDescription = summary.title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(MaterialTheme.shapes.small)
        )
        Text(
            summary.title,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 9.dp)
        )
        Text(
            summary.albumTitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1
        )
    }
}

/**
 * The modifier applies to the outer Column, so callers such as the today's-picks header row can
 * give it weight next to other content.
 */
@Composable
internal fun SectionHeading(
    title: String,
    subtitle: String,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(
            subtitle,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
