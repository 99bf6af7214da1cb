/*
 * Builds the app's top-level Compose tree. It gets a `LibraryViewModel` from a factory over the
 * catalog source, playback controller and download manager, then collects that view model's state
 * alongside the player, favorite and download flows. These values and shared callbacks are handed
 * down to the screens. A launch screen covers the first sync of this start. After that, the window
 * width picks either a phone layout (mini player and tab bar) or a tablet layout (navigation rail,
 * screen and now-playing panel). The full player and any open video are drawn over the layout, and
 * a dialog lists tracks whose offline files need a new download.
 */
package com.peldenia.music.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.peldenia.music.analytics.AppAnalyticsReporter
import com.peldenia.music.data.CatalogSource
import com.peldenia.music.download.SongDownloadManager
import com.peldenia.music.favorite.FavoriteManager
import com.peldenia.music.model.Album
import com.peldenia.music.model.Track
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.playback.PlaybackController
import com.peldenia.music.share.TrackShareManager
import com.peldenia.music.ui.adaptive.TabletNavigationRail
import com.peldenia.music.ui.adaptive.usesNavigationRail
import com.peldenia.music.ui.adaptive.windowLayoutMode
import com.peldenia.music.ui.library.LibraryDestination
import com.peldenia.music.ui.library.LibraryScreen
import com.peldenia.music.ui.library.ListeningCollections
import com.peldenia.music.ui.player.NowPlayingBar
import com.peldenia.music.ui.player.NowPlayingScreen
import com.peldenia.music.ui.player.TabletNowPlayingScreen
import com.peldenia.music.ui.tablet.TabletAlbumScreen
import com.peldenia.music.ui.tablet.TabletCollectionScreen
import com.peldenia.music.ui.tablet.TabletDiscoverScreen
import com.peldenia.music.ui.tablet.TabletNowPlayingPanel
import com.peldenia.music.ui.tablet.TabletVideoLibrary
import com.peldenia.music.ui.video.VideoScreen
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * The whole app below MainActivity: the library state, the launch screen, the phone or tablet
 * layout by window width, the player and video overlays, snackbars and the download-update dialog.
 */
@Composable
fun AaronMusicApp(
    repository: CatalogSource,
    playbackConnection: PlaybackController,
    downloadManager: SongDownloadManager,
    favoriteManager: FavoriteManager,
    shareManager: TrackShareManager,
    analyticsReporter: AppAnalyticsReporter,
) {
    // `viewModel()` keeps one `LibraryViewModel` per owner across recomposition and configuration
    // changes. The factory runs only when no instance exists yet.
    val viewModel: LibraryViewModel = viewModel(
        factory = LibraryViewModelFactory(repository, playbackConnection, downloadManager),
    )
    // `collectAsStateWithLifecycle` pauses collection while the lifecycle is below STARTED. On
    // return to the foreground, the UI reads each flow's latest value.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val playerState by playbackConnection.state.collectAsStateWithLifecycle()
    val favoriteIds by favoriteManager.trackIds.collectAsStateWithLifecycle()
    val downloadStatuses by downloadManager.statuses.collectAsStateWithLifecycle()
    val downloadProgress by downloadManager.progress.collectAsStateWithLifecycle()
    val pendingUpdates by downloadManager.pendingUpdates.collectAsStateWithLifecycle()
    // Remembered so that both message collectors below and the Scaffold share one host.
    val snackbarHostState = remember { SnackbarHostState() }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Restarts only if the view model or host changes. Each message is passed to
    // `SnackbarMessageCollector` with this host.
    LaunchedEffect(viewModel, snackbarHostState) {
        viewModel.messages.collect(SnackbarMessageCollector(snackbarHostState))
    }
    LaunchedEffect(downloadManager, snackbarHostState) {
        // A new message replaces the snackbar on screen; a blank one must not cancel it.
        downloadManager.events
            .filter { it.message.isNotBlank() }
            .collectLatest(SongDownloadEventCollector(snackbarHostState)::emit)
    }
    // `ON_START` fires again after every return from the background, so `onForeground` can run
    // many times per launch.
    LifecycleEventEffect(Lifecycle.Event.ON_START) { viewModel.onForeground() }
    LifecycleEventEffect(Lifecycle.Event.ON_STOP) { viewModel.onBackground() }
    // Once the first sync has settled, the player is prepared with the catalog's initial track
    // (without playing); the view model ignores this when a track is already loaded.
    val libraryReady = !state.isSyncing && state.tracks.isNotEmpty()
    // Keyed on both values, so a change in the latest settings re-runs the selection once the
    // library is ready. While the library is not ready, the effect does nothing.
    LaunchedEffect(libraryReady, state.latestSettings) {
        if (libraryReady) viewModel.selectInitialTrack()
    }

    // Callback objects are remembered per view model, so the screens that take them receive the
    // same instances across recompositions.
    val onTrackClick = remember(viewModel) { TrackClickedCallback(viewModel) }
    val onAlbumSelected = remember(viewModel) { AlbumSelectedCallback(viewModel) }
    val onDownloadTrack = remember(viewModel) { DownloadTrackCallback(viewModel) }
    val onPlayFavorites = remember(viewModel) { PlayFavoritesCallback(viewModel) }
    val onRetrySync = remember(viewModel) { RetrySyncCallback(viewModel) }
    val onRemoveDownload: (Long) -> Unit = viewModel::removeDownload
    val onDownloadAlbum: (Long) -> Unit = viewModel::downloadAlbum
    val onToggleFavorite: (Long) -> Unit = favoriteManager::toggle
    val onShareTrackLink: (Track) -> Unit = { track -> shareManager.shareLink(context, track) }
    // Poster sharing runs inside `scope.launch`, so it is cancelled if `AaronMusicApp` leaves the
    // composition. Link sharing runs directly on the click.
    val onShareTrackPoster: (Track) -> Unit = { track ->
        scope.launch { TrackPosterShareAction(shareManager, context, track)() }
    }
    val onShareAlbumLink: (Album) -> Unit = { album -> shareManager.shareAlbumLink(context, album) }
    val onShareAlbumPoster: (Album) -> Unit = { album ->
        scope.launch { AlbumPosterShareAction(shareManager, context, album)() }
    }
    val onShareVideoLink: (VideoSummary) -> Unit = { video -> shareManager.shareVideoLink(context, video) }
    val onShareVideoPoster: (VideoSummary) -> Unit = { video ->
        scope.launch { VideoPosterShareAction(shareManager, context, video)() }
    }

    // The overlays: the full player (ui/player) and an open video (ui/video).
    var playerExpanded by rememberSaveable { mutableStateOf(false) }
    // Only the id survives saved-state restoration. The video itself is looked up in the current
    // state, so an id missing from `state.videos` leaves `openVideo` null and no video screen
    // shows.
    var openVideoId by rememberSaveable { mutableStateOf<Long?>(null) }
    val openVideo = state.videos.firstOrNull { it.id == openVideoId }
    val onVideoClick: (VideoSummary) -> Unit = { video -> openVideoId = video.id }
    val onCloseVideo: () -> Unit = { openVideoId = null }
    // A fresh start opens Discover, and `rememberSaveable` restores the last tab after recreation.
    var destination by rememberSaveable { mutableStateOf(LibraryDestination.Discover) }

    // The launch screen covers the first sync of this start, whether or not a catalog is cached;
    // later syncs (retry, foreground) show in the library itself.
    var launched by rememberSaveable { mutableStateOf(false) }
    // Set once the first sync ends and never reset. Because it is saveable, it stays true after
    // recreation, so the launch screen does not come back.
    LaunchedEffect(state.isSyncing) { if (!state.isSyncing) launched = true }
    if (state.isSyncing && !launched) {
        // `firstLoad` is true while the state holds no albums, such as before any catalog has been
        // loaded.
        LaunchScreen(firstLoad = state.albums.isEmpty())
    } else {
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // `maxWidth` is in dp. Its integer value picks the layout mode, and
            // `usesNavigationRail` then chooses between rail and bottom bar throughout this block.
            val mode = windowLayoutMode(maxWidth.value.toInt())
            Scaffold(
                snackbarHost = { SnackbarHost(snackbarHostState) },
                bottomBar = {
                    if (!usesNavigationRail(mode)) {
                        // Phone layout: the mini player sits directly above the tab bar in the
                        // bottom slot.
                        Column {
                            NowPlayingBar(
                                state = playerState,
                                onOpen = { playerExpanded = true },
                                onToggle = playbackConnection::toggle,
                                onNext = playbackConnection::next,
                            )
                            PhoneNavigationBar(destination, onDestinationChanged = {
                                // A tab shows its own screen, so an open album closes.
                                if (it != destination) onAlbumSelected(null)
                                destination = it
                            })
                        }
                    }
                },
            ) { padding ->
                if (usesNavigationRail(mode)) {
                    // Tablet layout: the rail, then the chosen screen taking the leftover width
                    // (weight 1), then the now-playing panel at its own width.
                    Row(modifier = Modifier.fillMaxSize().padding(padding)) {
                        TabletNavigationRail(destination, onDestinationChanged = { destination = it })
                        Box(modifier = Modifier.weight(1f)) {
                            when (destination) {
                                // Opening an album from Discover also switches to the Albums tab
                                // so the selected album is shown there.
                                LibraryDestination.Discover -> TabletDiscoverScreen(
                                    state = state,
                                    mode = mode,
                                    onOpenAlbum = { albumId ->
                                        // onAlbumSelected toggles, so an album already selected stays.
                                        if (state.selectedAlbumId != albumId) onAlbumSelected(albumId)
                                        destination = LibraryDestination.Albums
                                    },
                                    onTrackClick = onTrackClick,
                                    onVideoClick = onVideoClick,
                                    onRetry = onRetrySync,
                                )
                                LibraryDestination.Albums -> TabletAlbumScreen(
                                    state = state,
                                    onAlbumSelected = onAlbumSelected,
                                    onTrackClick = onTrackClick,
                                    downloadStatuses = downloadStatuses,
                                    onDownloadTrack = onDownloadTrack,
                                    onRemoveDownload = onRemoveDownload,
                                    onShareAlbumLink = onShareAlbumLink,
                                    onShareAlbumPoster = onShareAlbumPoster,
                                    onDownloadAlbum = onDownloadAlbum,
                                )
                                LibraryDestination.Videos -> TabletVideoLibrary(
                                    state = state,
                                    onVideoClick = onVideoClick,
                                )
                                // The tablet collection passes favorites and download progress to
                                // a single screen, unlike the phone `ListeningCollections`, which
                                // also takes the favorite toggle.
                                LibraryDestination.Collection -> TabletCollectionScreen(
                                    state = state,
                                    favoriteIds = favoriteIds,
                                    downloadStatuses = downloadStatuses,
                                    onTrackClick = onTrackClick,
                                    onPlayFavorites = onPlayFavorites,
                                    onRemoveDownload = onRemoveDownload,
                                    downloadProgress = downloadProgress,
                                    onDownloadTrack = onDownloadTrack,
                                )
                            }
                        }
                        // The side panel stays beside every destination. Queue taps go through the
                        // view model, not straight to the controller.
                        TabletNowPlayingPanel(
                            state = playerState,
                            onExpand = { playerExpanded = true },
                            onToggle = playbackConnection::toggle,
                            onPrevious = playbackConnection::previous,
                            onNext = playbackConnection::next,
                            onQueueTrackClick = viewModel::onQueueTrackSelected,
                        )
                    }
                } else {
                    // The Scaffold padding keeps content clear of the bottom bar it measured.
                    Box(modifier = Modifier.fillMaxSize().padding(padding)) {
                        when (destination) {
                            // LibraryScreen shows AhmDiscoverScreen, CatalogWorkspace or the video
                            // list by destination, and the album detail while an album is selected.
                            LibraryDestination.Discover,
                            LibraryDestination.Albums,
                            LibraryDestination.Videos,
                            -> LibraryScreen(
                                state = state,
                                destination = destination,
                                onOpenAlbum = onAlbumSelected,
                                onCloseAlbum = { onAlbumSelected(null) },
                                onTrackClick = onTrackClick,
                                onVideoClick = onVideoClick,
                                onRetry = onRetrySync,
                                onShareAlbumLink = onShareAlbumLink,
                                onShareAlbumPoster = onShareAlbumPoster,
                                downloadStatuses = downloadStatuses,
                                onDownloadTrack = onDownloadTrack,
                                onRemoveDownload = onRemoveDownload,
                                onDownloadAlbum = onDownloadAlbum,
                                favoriteIds = favoriteIds,
                            )
                            // The Collection tab receives the favorites-playing callback as
                            // `onPlayTracks`.
                            LibraryDestination.Collection -> ListeningCollections(
                                state = state,
                                favoriteIds = favoriteIds,
                                downloadStatuses = downloadStatuses,
                                onPlayTracks = onPlayFavorites,
                                onToggleFavorite = onToggleFavorite,
                                onRemoveDownload = onRemoveDownload,
                                downloadProgress = downloadProgress,
                                onDownloadTrack = onDownloadTrack,
                            )
                        }
                    }
                }
            }
            // The full player over the library while playerExpanded; an opened video covers it.
            playerState.currentTrack?.let { playing ->
                if (usesNavigationRail(mode)) {
                    // Drawn after the Scaffold, so it sits above the library. It is composed
                    // whenever a track is loaded, and `isVisible` decides whether it shows.
                    // Related tracks come from `relatedTracks` over the whole library. Related
                    // videos are those whose slug appears in the playing track's `mvVideoSlugs`.
                    TabletNowPlayingScreen(
                    state = playerState,
                    isVisible = playerExpanded,
                    onDismiss = { playerExpanded = false },
                    onToggle = playbackConnection::toggle,
                    onPrevious = playbackConnection::previous,
                    onNext = playbackConnection::next,
                    onSeek = playbackConnection::seekTo,
                    onToggleShuffle = playbackConnection::toggleShuffle,
                    onCycleRepeat = playbackConnection::cycleRepeatMode,
                    onQueueTrackClick = viewModel::onQueueTrackSelected,
                    downloadStatus = downloadStatuses[playing.id],
                    downloadProgress = downloadProgress[playing.id],
                    onDownload = { onDownloadTrack(playing.summary) },
                    onRemoveDownload = { onRemoveDownload(playing.id) },
                    isFavorite = playing.id in favoriteIds,
                    onToggleFavorite = { onToggleFavorite(playing.id) },
                    onShareLink = { onShareTrackLink(playing) },
                    onSharePoster = { onShareTrackPoster(playing) },
                    relatedTracks = relatedTracks(playing.summary, state.tracks),
                    onRelatedTrackClick = onTrackClick,
                    relatedVideos = state.videos.filter { it.slug in playing.mvVideoSlugs },
                    onVideoClick = onVideoClick,
                    onToggleAccompaniment = playbackConnection::toggleAccompaniment,
                    )
                } else {
                    // Takes the same arguments as the tablet player, so a change to one call
                    // should be mirrored in the other.
                    NowPlayingScreen(
                    state = playerState,
                    isVisible = playerExpanded,
                    onDismiss = { playerExpanded = false },
                    onToggle = playbackConnection::toggle,
                    onPrevious = playbackConnection::previous,
                    onNext = playbackConnection::next,
                    onSeek = playbackConnection::seekTo,
                    onToggleShuffle = playbackConnection::toggleShuffle,
                    onCycleRepeat = playbackConnection::cycleRepeatMode,
                    onQueueTrackClick = viewModel::onQueueTrackSelected,
                    downloadStatus = downloadStatuses[playing.id],
                    downloadProgress = downloadProgress[playing.id],
                    onDownload = { onDownloadTrack(playing.summary) },
                    onRemoveDownload = { onRemoveDownload(playing.id) },
                    isFavorite = playing.id in favoriteIds,
                    onToggleFavorite = { onToggleFavorite(playing.id) },
                    onShareLink = { onShareTrackLink(playing) },
                    onSharePoster = { onShareTrackPoster(playing) },
                    relatedTracks = relatedTracks(playing.summary, state.tracks),
                    onRelatedTrackClick = onTrackClick,
                    relatedVideos = state.videos.filter { it.slug in playing.mvVideoSlugs },
                    onVideoClick = onVideoClick,
                    onToggleAccompaniment = playbackConnection::toggleAccompaniment,
                    )
                }
            }
            // Composed last, so an open video covers both the player and the library. Back clears
            // `openVideoId`, which removes the screen.
            openVideo?.let { video ->
                VideoScreen(
                    video = video,
                    tracks = state.tracks,
                    onBack = onCloseVideo,
                    onPlayTrack = onTrackClick,
                    onShareLink = { onShareVideoLink(video) },
                    onSharePoster = { onShareVideoPoster(video) },
                )
            }
        }
    }

    // Lists only tracks present in the current catalog, in library order; pending ids with no
    // matching track are not shown. The dialog disappears once none of the listed ids remain
    // pending.
    val updateTracks = state.tracks.filter { it.id in pendingUpdates }
    if (updateTracks.isNotEmpty()) {
        // Sits outside the launch-or-library branch, so it can also show over the launch screen.
        // Tapping outside and the Later button both call `dismissDownloadUpdates` with the listed
        // tracks, and confirm calls `downloadUpdates` with them. Titles are joined with "、", e.g.
        // 《A》、《B》.
        AlertDialog(
            onDismissRequest = { viewModel.dismissDownloadUpdates(updateTracks) },
            title = ComposableSingletonsAaronMusicAppKt.updateRequiredTitle,
            text = {
                Text(
                    text = updateTracks.joinToString("、") { "《${it.title}》" } +
                        " 的音源已更新，旧的离线文件已删除。",
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { viewModel.downloadUpdates(updateTracks) },
                    content = ComposableSingletonsAaronMusicAppKt.downloadNewVersionLabel,
                )
            },
            dismissButton = {
                TextButton(
                    onClick = { viewModel.dismissDownloadUpdates(updateTracks) },
                    content = ComposableSingletonsAaronMusicAppKt.laterLabel,
                )
            },
        )
    }
}

/**
 * Four tabs in a fixed order. A tap reports its target even when that tab is already selected, and
 * the caller decides what changes.
 */
@Composable
private fun PhoneNavigationBar(
    destination: LibraryDestination,
    onDestinationChanged: (LibraryDestination) -> Unit,
) {
    NavigationBar {
        // Each Triple is destination, label and icon. The icons have no content description, since
        // the visible label already names the tab.
        listOf(
            Triple(LibraryDestination.Discover, "发现", Icons.Rounded.Home),
            Triple(LibraryDestination.Albums, "专辑", Icons.Rounded.Album),
            Triple(LibraryDestination.Videos, "影像", Icons.Rounded.VideoLibrary),
            Triple(LibraryDestination.Collection, "我的", Icons.Rounded.Favorite),
        ).forEach { (target, label, icon) ->
            NavigationBarItem(
                selected = destination == target,
                onClick = { onDestinationChanged(target) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
            )
        }
    }
}
