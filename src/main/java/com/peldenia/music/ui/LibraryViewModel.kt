package com.peldenia.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.peldenia.music.data.CatalogSource
import com.peldenia.music.data.SyncResult
import com.peldenia.music.download.SongDownloadEvent
import com.peldenia.music.download.SongDownloadManager
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Album
import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.LatestSettings
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.playback.PlaybackController
import com.peldenia.music.ui.library.LibraryUiState
import com.peldenia.music.ui.library.albumTracksInWebsiteOrder
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class LibraryViewModel(
    private val catalog: CatalogSource,
    private val playback: PlaybackController,
    private val downloads: SongDownloadManager?,
    private val syncGate: CatalogSyncGate = CatalogSyncGate(),
) : ViewModel() {

    private val syncUi = MutableStateFlow(LibrarySyncUi())
    private val selectedAlbumId = MutableStateFlow<Long?>(null)
    private val allAlbums = MutableStateFlow<List<Album>>(emptyList())
    private val allTracks = MutableStateFlow<List<TrackSummary>>(emptyList())
    private val allVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    private val allCollaborators = MutableStateFlow<List<Collaborator>>(emptyList())
    private val latestSettings = MutableStateFlow(LatestSettings())
    private val prefetchGate = TrackPrefetchGate()
    /**
     * Emitted messages are not replayed, so a message sent while nothing collects is lost; the
     * one-slot buffer lets a single emit finish without waiting for a slow collector.
     */
    private val mutableMessages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val mutableStartingInitialPlayback = MutableStateFlow(false)
    val messages: SharedFlow<String> = mutableMessages.asSharedFlow()
    val startingInitialPlayback: StateFlow<Boolean> = mutableStartingInitialPlayback
    private var initialPlaybackJob: Job? = null
    private var foregroundSyncJob: Job? = null

    /**
     * Seven sources are split into two nested combines because the typed combine overloads take at
     * most five flows.
     */
    val uiState: StateFlow<LibraryUiState> = combine(
        combine(allAlbums, allTracks, selectedAlbumId, syncUi, allVideos) {
            albums,
            tracks,
            selectedAlbum,
            sync,
            videos,
            ->
            PreLibraryUi(albums, tracks, selectedAlbum, sync, videos)
        },
        combine(allCollaborators, latestSettings) { collaborators, settings ->
            PostLibraryUi(
                collaborators = collaborators,
                settings = settings,
            )
        },
    ) { preLibrary, postLibrary ->
        preLibrary.toUiState(postLibrary)
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        LibraryUiState(loading = true),
    )

    init {
        viewModelScope.launch {
            downloads?.events?.collect { event ->
                val message = when (event) {
                    is SongDownloadEvent.Downloaded -> "${event.trackTitle} 已保存"
                    is SongDownloadEvent.Failed -> "${event.trackTitle} 无法保存 ${event.retrying()}"
                    is SongDownloadEvent.RetryScheduled -> "${event.trackTitle} 将在下次联网时自动重试"
                }
                mutableMessages.emit(message)
            }
        }
        viewModelScope.launch {
            catalog.observeAlbums().collect { allAlbums.value = it }
        }
        viewModelScope.launch {
            catalog.observeTracks().collect { tracks ->
                allTracks.value = tracks
            }
        }
        viewModelScope.launch { catalog.observeVideos().collect { allVideos.value = it } }
        viewModelScope.launch { catalog.observeCollaborators().collect { allCollaborators.value = it } }
        viewModelScope.launch { catalog.observeLatestSettings().collect { latestSettings.value = it } }
        syncCatalog(force = false)
    }


    fun retrySync() = syncCatalog(force = true)

    fun onForeground() {
        syncCatalog(force = false, immediate = true)
        // Repeated foreground calls reuse the running loop instead of starting a second one.
        if (foregroundSyncJob?.isActive != true) {
            foregroundSyncJob = viewModelScope.launch {
                while (isActive) {
                    delay(60_000L)
                    // Each tick is a non-forced sync that still passes through the gate.
                    syncCatalog(force = false)
                }
            }
        }
    }

    fun onBackground() {
        foregroundSyncJob?.cancel()
        foregroundSyncJob = null
    }

    private fun syncCatalog(force: Boolean, immediate: Boolean = false) {
        viewModelScope.launch {
            // force and immediate both reach the gate as immediate; a refused start leaves the UI
            // unchanged.
            if (!syncGate.tryStart(immediate = force || immediate)) return@launch
            // The loading state is raised only for forced syncs or an empty library, so periodic
            // refreshes don't cover a populated list.
            if (force || allTracks.value.isEmpty()) {
                syncUi.value = syncUi.value.copy(loading = true, message = null)
            }
            try {
                val result = catalog.sync(force = force)
                // Downloads and lyrics are reconciled only after a sync that did not fail, before
                // the UI state is reset.
                if (result !is SyncResult.Failed) {
                    reconcileDownloadSources()
                    playback.refreshLyrics()
                }
                when (result) {
                    SyncResult.NotModified -> {
                        if (force) mutableMessages.emit("已是最新内容")
                        syncUi.value = LibrarySyncUi()
                    }

                    is SyncResult.Updated -> {
                        if (force) mutableMessages.emit("内容已更新")
                        syncUi.value = LibrarySyncUi()
                    }

                    is SyncResult.Failed -> {
                        syncUi.value = LibrarySyncUi(
                            loading = false,
                            cachedDataAvailable = result.cachedDataAvailable,
                            message = if (result.cachedDataAvailable) {
                                "网络不可用，正在显示已保存的音乐。"
                            } else {
                                "暂时无法连接音乐资料库。"
                            },
                        )
                    }
                }
            } finally {
                // The gate is released even when sync throws or the coroutine is cancelled, or
                // every later sync would be refused.
                syncGate.finish()
            }
        }
    }

    // Re-resolves queued and current tracks whose remote audio source changed with the latest catalog.
    private suspend fun reconcileDownloadSources() {
        val manager = downloads ?: return
        val state = playback.state.value
        // associateBy keeps the last entry per id, so the current track, appended last, wins over
        // a queue copy with the same id.
        val prepared = (state.queue + listOfNotNull(state.currentTrack)).associateBy { it.id }
        val refreshed = withContext(Dispatchers.IO) {
            catalog.withTrackSnapshot { tracks ->
                val reconciledIds = manager.reconcileSources(tracks).mapTo(LinkedHashSet()) { it.id }
                tracks.mapNotNull { summary ->
                    val track = prepared[summary.id]
                    if (track == null || summary.audioUrl.isBlank()) return@mapNotNull null
                    // Local files keep the remote URL in the summary.
                    val previousUrl = if (track.audioUrl.startsWith("file:")) {
                        track.summary.audioUrl
                    } else {
                        track.audioUrl
                    }
                    // A track is localized again when the manager reconciled its download, or when
                    // a known remote URL differs from the synced one; a blank previous URL never
                    // counts as a change.
                    if (summary.id in reconciledIds ||
                        previousUrl.isNotBlank() && previousUrl != summary.audioUrl
                    ) {
                        manager.localize(track.copy(summary = summary, audioUrl = summary.audioUrl))
                    } else {
                        null
                    }
                }
            }
        }
        // Audio sources are swapped back on the caller's context, after the IO work has finished.
        refreshed.forEach { playback.refreshAudioSource(it) }
    }

    fun onAlbumSelected(albumId: Long?) {
        // Selecting the album already selected clears the filter.
        selectedAlbumId.value = if (selectedAlbumId.value == albumId) null else albumId
    }

    fun onTrackClicked(track: TrackSummary) {
        // A pending initial load is cancelled so it can't replace the track the user picked; the
        // queue is captured before launch so a later album change doesn't alter it.
        initialPlaybackJob?.cancel()
        val queue = currentQueue()
        viewModelScope.launch { playTrackIntoQueue(track.id, queue) }
    }

    fun selectInitialTrack() = loadInitialTrack(autoplay = false)

    fun playInitialTrack() = loadInitialTrack(autoplay = true)

    private fun loadInitialTrack(autoplay: Boolean) {
        // No second start while one is running, and a track already loaded is never replaced.
        if (mutableStartingInitialPlayback.value || playback.state.value.currentTrack != null) return
        val queue = currentQueue()
        val initialTrack = initialTrackForCatalog(queue, latestSettings.value) ?: return
        // The flag resets on completion, including cancellation from a click or playFavorites.
        mutableStartingInitialPlayback.value = true
        initialPlaybackJob = viewModelScope.launch {
            playTrackIntoQueue(initialTrack.id, queue, autoplay = autoplay)
        }.also { job ->
            job.invokeOnCompletion { mutableStartingInitialPlayback.value = false }
        }
    }

    fun playFavorites(favorites: List<TrackSummary>) {
        val first = favorites.firstOrNull() ?: return
        initialPlaybackJob?.cancel()
        viewModelScope.launch {
            // Favorites play in their given order and keep repeating.
            playTrackIntoQueue(first.id, favorites, repeatAll = true)
        }
    }

    fun downloadTrack(track: TrackSummary) {
        val manager = downloads ?: return
        manager.download(track) { trackId -> catalog.trackForPlayback(trackId) }
    }

    fun downloadAlbum(albumId: Long) {
        val manager = downloads ?: return
        val tracks = allTracks.value.filter { it.albumId == albumId }
        manager.downloadAlbum(tracks.albumTracksInWebsiteOrder()) { trackId -> catalog.trackForPlayback(trackId) }
    }

    fun downloadUpdates(tracks: List<TrackSummary>) {
        val manager = downloads ?: return
        // Pending updates are dismissed right after queuing, whether one track or many.
        if (tracks.size == 1) downloadTrack(tracks.single())
        else manager.downloadAlbum(tracks) { trackId -> catalog.trackForPlayback(trackId) }
        dismissDownloadUpdates(tracks)
    }

    fun dismissDownloadUpdates(tracks: List<TrackSummary>) {
        val manager = downloads ?: return
        manager.dismissUpdates(tracks.map { it.id })
    }

    fun removeDownload(trackId: Long) {
        val manager = downloads ?: return
        // Anything not fully downloaded is removed directly, since playback has no local file to
        // move off.
        if (manager.status(trackId) != SongDownloadStatus.Downloaded) {
            manager.remove(trackId)
            return
        }
        viewModelScope.launch {
            try {
                // The remote track is fetched first; if that fails with IOException, the file
                // stays and playback keeps its local source.
                val remoteTrack = catalog.originalTrackForPlayback(trackId)
                manager.remove(trackId)
                playback.useRemoteSourceAfterDownloadRemoval(remoteTrack)
            } catch (_: IOException) {
                mutableMessages.emit("播放资料暂未就绪，本地文件尚未删除。联网后请重试。")
            }
        }
    }

    fun onQueueTrackSelected(track: Track) {
        val queue = playback.state.value.queue.map(Track::summary)
        viewModelScope.launch {
            // An empty player queue falls back to the list shown in the library.
            playTrackIntoQueue(track.id, queue.ifEmpty { currentQueue() })
        }
    }

    private fun currentQueue(): List<TrackSummary> {
        val selectedAlbum = selectedAlbumId.value
        val tracks = allTracks.value.filter { selectedAlbum == null || it.albumId == selectedAlbum }
        return if (selectedAlbum == null) tracks else tracks.albumTracksInWebsiteOrder()
    }

    private suspend fun playTrackIntoQueue(
        trackId: Long,
        queue: List<TrackSummary>,
        repeatAll: Boolean = false,
        autoplay: Boolean = true,
    ) {
        try {
            // When downloads is null the argument isn't evaluated, so the track is fetched once.
            val track = downloads?.localize(catalog.trackForPlayback(trackId))
                ?: catalog.trackForPlayback(trackId)
            if (autoplay) playback.playFromSummaries(track, queue)
            else playback.selectFromSummaries(track, queue)
            if (repeatAll) playback.setRepeatAll()
        } catch (_: IOException) {
            mutableMessages.emit("暂时无法加载这首歌，请稍后重试。")
        }
    }

    companion object {
        fun factory(
            catalog: CatalogSource,
            playback: PlaybackController,
            downloads: SongDownloadManager? = null,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LibraryViewModel(catalog, playback, downloads) as T
        }
    }
}

private data class PreLibraryUi(
    val albums: List<Album>,
    val allTracks: List<TrackSummary>,
    val selectedAlbumId: Long?,
    val sync: LibrarySyncUi,
    val videos: List<VideoSummary>,
)

private data class PostLibraryUi(
    val collaborators: List<Collaborator>,
    val settings: LatestSettings,
)

private fun PreLibraryUi.toUiState(
    post: PostLibraryUi,
) = LibraryUiState(
    albums = albums,
    tracks = allTracks.filter { selectedAlbumId == null || it.albumId == selectedAlbumId },
    loading = sync.loading,
    cachedDataAvailable = sync.cachedDataAvailable,
    syncMessage = sync.message,
    selectedAlbumId = selectedAlbumId,
    videos = videos,
    collaborators = post.collaborators,
    initialTrackId = initialTrackForCatalog(allTracks, post.settings)?.id,
)

private data class LibrarySyncUi(
    val loading: Boolean = false,
    val cachedDataAvailable: Boolean = false,
    val message: String? = null,
)
