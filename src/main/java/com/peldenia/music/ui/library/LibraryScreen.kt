/*
 * Renders the phone library and the shared pieces other library screens reuse: covers, track rows,
 * album and collaborator tiles, section headers and a retry row. LibraryScreen composes exactly
 * one screen per pass, and an open album takes priority over the chosen destination. It passes the
 * caller's callbacks and download state down unchanged. AlbumDetail keeps its description and
 * share-sheet flags per album id, while Cover holds only its own image-failure flag. displayDate
 * and todayListeningTrackIds are pure helpers with no Compose state.
 */
package com.peldenia.music.ui.library

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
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
import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.ui.TrackTitleWithBadges
import com.peldenia.music.ui.share.ShareOptionsSheet
import com.peldenia.music.ui.theme.secondaryText
import kotlin.random.Random
import kotlin.time.Duration.Companion.seconds

/**
 * Checks only the shape of four digits, dash, two digits, dash, two digits; it does not check that
 * the month or day is in range.
 */
private val DisplayDatePattern = Regex("""\d{4}-\d{2}-\d{2}""")

/**
 * An ISO date, or the date part of an ISO timestamp, reads as "2024.09.01"; anything else is shown
 * trimmed as it came.
 */
internal fun String.displayDate(): String {
    // Trimming comes before taking ten characters, so leading spaces don't shift the window and a
    // timestamp is tested on its first ten characters only, its time part cut off.
    val date = trim().take(10)
    // A match swaps both dashes for dots. A value shorter than ten characters, or whose first ten
    // characters have another shape, comes back trimmed in full, not cut to ten.
    return if (DisplayDatePattern.matches(date)) date.replace('-', '.') else trim()
}

/**
 * Up to [count] distinct ids in an order fixed by [seed]: the same seed and ids give the same picks.
 */
internal fun todayListeningTrackIds(trackIds: List<Long>, seed: Long, count: Int): List<Long> =
    trackIds.distinct().shuffled(Random(seed)).take(count)

/**
 * The phone library: the album detail while an album is selected, otherwise the destination's
 * screen: discover, the catalog workspace or the videos list.
 */
@Composable
fun LibraryScreen(
    state: LibraryUiState,
    destination: LibraryDestination,
    onOpenAlbum: (Long) -> Unit,
    onCloseAlbum: () -> Unit,
    onTrackClick: (TrackSummary) -> Unit,
    onVideoClick: (VideoSummary) -> Unit,
    onRetry: () -> Unit,
    onShareAlbumLink: (Album) -> Unit,
    onShareAlbumPoster: (Album) -> Unit,
    modifier: Modifier = Modifier,
    downloadStatuses: Map<Long, SongDownloadStatus> = emptyMap(),
    onDownloadTrack: ((TrackSummary) -> Unit)? = null,
    onRemoveDownload: ((Long) -> Unit)? = null,
    onDownloadAlbum: ((Long) -> Unit)? = null,
    favoriteIds: Set<Long> = emptySet(),
) {
    // When the selected id matches no loaded album, nothing counts as selected and the screen
    // falls through to the destination.
    val selectedAlbum = state.albums.firstOrNull { it.id == state.selectedAlbumId }
    when {
        // This branch comes first, so an open album hides whichever destination is active. Its
        // tracks are only those whose albumId equals the album's id, passed through
        // albumTracksInWebsiteOrder.
        selectedAlbum != null -> AlbumDetail(
            album = selectedAlbum,
            tracks = albumTracksInWebsiteOrder(state.tracks.filter { it.albumId == selectedAlbum.id }),
            downloadStatuses = downloadStatuses,
            onDownloadTrack = onDownloadTrack,
            onRemoveDownload = onRemoveDownload,
            onDownloadAlbum = onDownloadAlbum,
            onTrackClick = onTrackClick,
            onBack = onCloseAlbum,
            onShareLink = { onShareAlbumLink(selectedAlbum) },
            onSharePoster = { onShareAlbumPoster(selectedAlbum) },
            modifier = modifier,
        )

        // Videos get no download or favourite state, only the list, the error text and the two
        // callbacks.
        destination == LibraryDestination.Videos -> Videos(
            videos = state.videos,
            errorMessage = state.errorMessage,
            onVideoClick = onVideoClick,
            onRetry = onRetry,
            modifier = modifier,
        )

        // Only the Albums destination gets favoriteIds and the track download callbacks;
        // onDownloadAlbum reaches only AlbumDetail. Every other destination falls to the discover
        // screen in the else branch.
        destination == LibraryDestination.Albums -> CatalogWorkspace(
            state = state,
            favoriteIds = favoriteIds,
            onOpenAlbum = onOpenAlbum,
            onTrackClick = onTrackClick,
            onRetry = onRetry,
            modifier = modifier,
            downloadStatuses = downloadStatuses,
            onDownloadTrack = onDownloadTrack,
            onRemoveDownload = onRemoveDownload,
        )

        else -> AhmDiscoverScreen(
            state = state,
            onOpenAlbum = onOpenAlbum,
            onTrackClick = onTrackClick,
            onRetry = onRetry,
            modifier = modifier,
        )
    }
}

/**
 * Lists the videos under a brand header and a section header. The error row sits between the two
 * whenever errorMessage is non-null, even when the list is not empty.
 */
@Composable
private fun Videos(
    videos: List<VideoSummary>,
    errorMessage: String?,
    onVideoClick: (VideoSummary) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier,
) {
    // Built from the same videos list that the keys and content types below are derived from, so
    // an index means the same video in all three.
    val videoContent = VideoItemContent(videos, onVideoClick)
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("library-videos"),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item(content = ComposableSingletonsLibraryScreenKt.brandHeaderItem)
        // Retry only calls onRetry; the message goes away only when the state passed in no longer
        // carries it.
        errorMessage?.let { message -> item { RetryMessage(message, onRetry) } }
        item(content = ComposableSingletonsLibraryScreenKt.videoSectionHeaderItem)
        // An empty list shows a fixed empty-state item in place of rows, while both headers stay.
        if (videos.isEmpty()) {
            item(content = ComposableSingletonsLibraryScreenKt.emptyVideosTextItem)
        } else {
            // The unchecked cast changes only the static type of the key provider for items;
            // nothing is converted.
            @Suppress("UNCHECKED_CAST")
            items(
                count = videos.size,
                key = VideosKey(VideoIdReference, videos) as (Int) -> Any,
                contentType = VideosContentType(VideosNoContentType, videos),
            ) { index -> videoContent(this, index) }
        }
    }
}

/**
 * Album page: a back and share bar, then the cover block with title, optional subtitle, release
 * date and track count. After that come the optional collapsible description, a whole-album
 * download action and one row per track. The share sheet is composed after the list while its flag
 * is set.
 */
@Composable
private fun AlbumDetail(
    album: Album,
    tracks: List<TrackSummary>,
    downloadStatuses: Map<Long, SongDownloadStatus>,
    onDownloadTrack: ((TrackSummary) -> Unit)?,
    onRemoveDownload: ((Long) -> Unit)?,
    onDownloadAlbum: ((Long) -> Unit)?,
    onTrackClick: (TrackSummary) -> Unit,
    onBack: () -> Unit,
    onShareLink: () -> Unit,
    onSharePoster: () -> Unit,
    modifier: Modifier,
) {
    // Keyed by album id, so opening a different album starts collapsed with the share sheet
    // closed, while recreation keeps both flags for the same album.
    var descriptionExpanded by rememberSaveable(album.id) { mutableStateOf(false) }
    var showShareOptions by rememberSaveable(album.id) { mutableStateOf(false) }
    // Recomputed every pass from the description and the flag; its canToggle decides below whether
    // the expand button appears at all.
    val presentation = albumDescriptionPresentation(album.description, descriptionExpanded)
    // Row content reads the same tracks list as the keys and content types, so index i means the
    // same track in all three.
    val trackContent = AlbumDetailItemContent(tracks, album, downloadStatuses, onDownloadTrack, onRemoveDownload, onTrackClick)
    // System back is intercepted while this detail is composed and closes the album the same way
    // as the arrow button.
    BackHandler(onBack = onBack)
    LazyColumn(
        modifier = modifier.fillMaxSize().testTag("album-detail"),
        contentPadding = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ComposableSingletonsLibraryScreenKt.backArrowIcon)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showShareOptions = true }, content = ComposableSingletonsLibraryScreenKt.shareIcon)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // The cover takes 62% of the available width and is kept square.
                Cover(
                    url = album.coverUrl,
                    title = album.title,
                    modifier = Modifier.fillMaxWidth(0.62f).aspectRatio(1f),
                )
                Text(album.title, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                if (album.subtitle.isNotBlank()) {
                    Text(album.subtitle, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.secondaryText)
                }
                Text("发布日期  ${album.releaseDate.displayDate()}", color = MaterialTheme.colorScheme.secondaryText)
                // The count is the size of the tracks list passed in, so it always matches the
                // rows below.
                Text("${tracks.size} 首歌曲", color = MaterialTheme.colorScheme.secondaryText)
            }
        }
        // A blank description drops the whole item, toggle button included, whatever canToggle
        // says.
        if (album.description.isNotBlank()) {
            item {
                Column {
                    Text(presentation.text, color = MaterialTheme.colorScheme.secondaryText)
                    if (presentation.canToggle) {
                        TextButton(onClick = { descriptionExpanded = !descriptionExpanded }) {
                            Text(if (descriptionExpanded) "收起介绍" else "展开介绍")
                        }
                    }
                }
            }
        }
        item {
            // With no onDownloadAlbum the action gets null; otherwise it gets a lambda bound to
            // this album's id.
            AlbumDownloadAction(tracks, downloadStatuses, onDownloadAlbum?.let { { it(album.id) } })
        }
        // Keys come from each track through albumDetailTrackId, cast to a general (Any?) -> Any;
        // the cast alters only the static type.
        @Suppress("UNCHECKED_CAST")
        items(
            count = tracks.size,
            key = AlbumDetailItemKey(albumDetailTrackId as (Any?) -> Any, tracks),
            contentType = AlbumDetailItemContentType(AlbumDetailDefaultContentType, tracks),
        ) { index -> trackContent(this, index) }
    }
    // Composed only while the flag is set. Dismissing just clears the flag, and the two share
    // callbacks already carry the selected album.
    if (showShareOptions) {
        ShareOptionsSheet(
            title = "分享专辑",
            onShareLink = onShareLink,
            onSharePoster = onSharePoster,
            onDismiss = { showShareOptions = false },
        )
    }
}

/**
 * The message takes all the width left beside the retry button, so long text wraps instead of
 * pushing the button off the row.
 */
@Composable
internal fun RetryMessage(message: String, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            message,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.secondaryText,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onRetry, content = ComposableSingletonsLibraryScreenKt.retryTextButtonLabel)
    }
}

@Composable
internal fun BrandHeader(modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text("AHM", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        Text(
            "NOVA LARK MUSIC",
            color = MaterialTheme.colorScheme.secondaryText,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
internal fun SectionHeader(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = MaterialTheme.colorScheme.secondaryText, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A cover image; a blank [url], or one that fails to load, gives way to [fallbackSourceUrl] (the
 * album's cover for a track).
 */
@Composable
internal fun Cover(
    url: String,
    title: String,
    modifier: Modifier = Modifier,
    fallbackSourceUrl: String = "",
) {
    // Keyed by url, so a new url gets a fresh attempt even after the previous one failed.
    var failed by remember(url) { mutableStateOf(false) }
    // A blank coverUrl loads the fallback straight away. When the url fails, the row switches to
    // the fallback once. failed is set only when a fallback exists, so with no fallback the
    // failing url stays the model, and a failing fallback changes nothing further.
    AsyncImage(
        model = if (url.isBlank() || failed) fallbackSourceUrl else url,
        contentDescription = title,
        modifier = modifier
            .clip(MaterialTheme.shapes.small)
            .background(MaterialTheme.colorScheme.surfaceVariant),
        contentScale = ContentScale.Crop,
        onError = { if (fallbackSourceUrl.isNotBlank()) failed = true },
    )
}

/**
 * One track: cover, title with its badges, [artistName] beneath, duration, and a download button
 * when [onDownload] is given.
 */
@Composable
internal fun TrackRow(
    track: TrackSummary,
    artistName: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    downloadStatus: SongDownloadStatus? = null,
    onDownload: (() -> Unit)? = null,
    onRemoveDownload: (() -> Unit)? = null,
    artworkUrl: String = "",
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick, role = Role.Button)
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Cover(url = track.coverUrl, title = track.title, modifier = Modifier.size(50.dp), fallbackSourceUrl = artworkUrl)
        Column(modifier = Modifier.weight(1f)) {
            TrackTitleWithBadges(track = track, style = MaterialTheme.typography.titleMedium)
            Text(
                artistName,
                color = MaterialTheme.colorScheme.secondaryText,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Whole seconds are split into minutes and two-digit seconds, and hours are not split out:
        // 245 gives "4:05" and 3725 gives "62:05". A null duration shows "--:--".
        Text(
            track.durationSeconds?.seconds?.toComponents { minutes, seconds, _ -> "%d:%02d".format(minutes, seconds) }
                ?: "--:--",
            color = MaterialTheme.colorScheme.secondaryText,
            style = MaterialTheme.typography.labelMedium,
        )
        // Without onDownload no button is drawn at all, whatever downloadStatus says.
        if (onDownload != null) {
            // Any status other than Downloaded, null included, shows the plain download icon. A
            // downloaded track with no onRemoveDownload calls onDownload again when tapped.
            val downloaded = downloadStatus == SongDownloadStatus.Downloaded
            // A downloaded track is removed when removal is offered; no second start mid-download.
            IconButton(
                onClick = if (downloaded && onRemoveDownload != null) onRemoveDownload else onDownload,
                enabled = downloadStatus != SongDownloadStatus.Downloading,
            ) {
                Icon(
                    imageVector = if (downloaded) Icons.Rounded.DownloadDone else Icons.Rounded.Download,
                    contentDescription = if (downloaded) "删除下载" else "下载歌曲",
                    tint = if (downloaded) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryText,
                )
            }
        }
    }
}

/**
 * A fixed 148 dp tile with a square cover, a one-line ellipsised title and the release date passed
 * through displayDate.
 */
@Composable
internal fun AlbumTile(album: Album, onClick: () -> Unit) {
    Column(modifier = Modifier.width(148.dp).clickable(onClick = onClick, role = Role.Button)) {
        Cover(url = album.coverUrl, title = album.title, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
        Text(
            album.title,
            modifier = Modifier.padding(top = 8.dp),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            album.releaseDate.displayDate(),
            color = MaterialTheme.colorScheme.secondaryText,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The photo has no fallback url, unlike Cover. The title and bio rows are left out when blank, and
 * the bio is cut to three lines.
 */
@Composable
internal fun CollaboratorTile(collaborator: Collaborator) {
    Column(modifier = Modifier.width(132.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        AsyncImage(
            model = collaborator.photoUrl,
            contentDescription = collaborator.name,
            modifier = Modifier
                .size(88.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        Text(collaborator.name, modifier = Modifier.padding(top = 8.dp), fontWeight = FontWeight.SemiBold, maxLines = 1)
        if (collaborator.title.isNotBlank()) {
            Text(collaborator.title, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        if (collaborator.bio.isNotBlank()) {
            Text(
                collaborator.bio,
                color = MaterialTheme.colorScheme.secondaryText,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
