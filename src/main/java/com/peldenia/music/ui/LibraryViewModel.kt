/*
 * Backs the music library screen. It mirrors the catalog's album, track, video, collaborator and
 * settings streams into state flows, folds them with the sync status into one UI state, and turns
 * user actions into playback and download calls. Syncing goes through syncCatalog, which runs once
 * at construction, on retry, and repeatedly while the app is in the foreground. A sync that does
 * not fail then re-points queued and playing tracks whose audio source changed. Playback requests
 * share playTrackIntoQueue, which resolves a track from the catalog and reports load failures as
 * messages. Without a download manager, every download action returns early.
 */
package com.peldenia.music.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.peldenia.music.data.CatalogSource
import com.peldenia.music.data.SyncResult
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Only the sync gate has a default; the companion factory always relies on it, so each view model
 * built there gets its own gate.
 */
class LibraryViewModel(
    internal val catalog: CatalogSource,
    internal val playback: PlaybackController,
    private val downloads: SongDownloadManager?,
    private val syncGate: CatalogSyncGate = CatalogSyncGate(),
) : ViewModel() {

    /**
     * Only syncCatalog writes this, and it always replaces the whole value after a sync ends.
     */
    private val syncUi = MutableStateFlow(LibrarySyncUi())
    /**
     * Null means no album is selected, and currentQueue then uses every track.
     */
    internal val selectedAlbumId = MutableStateFlow<Long?>(null)
    internal val allAlbums = MutableStateFlow<List<Album>>(emptyList())
    internal val allTracks = MutableStateFlow<List<TrackSummary>>(emptyList())
    internal val allVideos = MutableStateFlow<List<VideoSummary>>(emptyList())
    internal val allCollaborators = MutableStateFlow<List<Collaborator>>(emptyList())
    internal val latestSettings = MutableStateFlow(LatestSettings())
    internal val prefetchGate = TrackPrefetchGate()
    /**
     * There is no replay, so a message emitted while nothing collects is lost; with a collector,
     * one message can wait in the buffer before emit suspends.
     */
    private val mutableMessages = MutableSharedFlow<String>(extraBufferCapacity = 1)
    /**
     * True while loadInitialTrack's job runs; it keeps a second start from overlapping the first.
     */
    private val mutableStartingInitialPlayback = MutableStateFlow(false)
    val messages: SharedFlow<String> = mutableMessages.asSharedFlow()
    val startingInitialPlayback: StateFlow<Boolean> = mutableStartingInitialPlayback
    /**
     * Kept so that a user's own playback choice can cancel a pending initial start.
     */
    private var initialPlaybackJob: Job? = null
    /**
     * The periodic refresh loop; null or inactive means no loop is running.
     */
    private var foregroundSyncJob: Job? = null

    /**
     * The five-source and the two-source combines are merged in a third. Until the first emission,
     * the state reports syncing. WhileSubscribed(5_000) keeps the upstream running through gaps of
     * up to five seconds without subscribers.
     */
    val uiState: StateFlow<LibraryUiState> = combine(
        combine(allAlbums, allTracks, selectedAlbumId, syncUi, allVideos, LibraryUiStateCombiner()::invoke),
        combine(allCollaborators, latestSettings, CollaboratorSettingsPairer()::invoke),
        LibraryStateUpdater()::invoke,
    ).stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        LibraryUiState(isSyncing = true),
    )

    /**
     * Each stream gets its own coroutine, because collect suspends for as long as its flow keeps
     * emitting and would otherwise block the streams after it.
     */
    init {
        // The download messages reach the snackbar from SongDownloadManager.events directly
        // (AaronMusicApp); here a finished download only moves playback onto the local file.
        viewModelScope.launch {
            // With no download manager, the safe-call chain yields null and this coroutine ends at
            // once.
            downloads?.events?.collect(DownloadEventCollector(this@LibraryViewModel))
        }
        viewModelScope.launch {
            catalog.observeAlbums().collect(AlbumsCollector(this@LibraryViewModel))
        }
        viewModelScope.launch {
            catalog.observeTracks().collect(TrackPrefetchCollector(this@LibraryViewModel, viewModelScope))
        }
        viewModelScope.launch { catalog.observeVideos().collect(VideosCollector(this@LibraryViewModel)) }
        viewModelScope.launch { catalog.observeCollaborators().collect(CollaboratorsCollector(this@LibraryViewModel)) }
        viewModelScope.launch { catalog.observeLatestSettings().collect(LatestSettingsCollector(this@LibraryViewModel)) }
        // The collectors are launched before this non-forced first sync.
        syncCatalog(force = false)
    }


    fun retrySync() = syncCatalog(force = true)

    /**
     * A second call while the loop is active starts only another immediate sync, not a second
     * loop.
     */
    fun onForeground() {
        syncCatalog(force = false, immediate = true)
        if (foregroundSyncJob?.isActive != true) {
            foregroundSyncJob = viewModelScope.launch {
                while (isActive) {
                    // The delay comes first, so the first periodic sync runs one interval after
                    // the immediate one.
                    delay(CATALOG_REFRESH_INTERVAL_MILLIS)
                    syncCatalog(force = false)
                }
            }
        }
    }

    fun onBackground() {
        // This stops the loop at its next delay; a sync it already launched runs on, because
        // syncCatalog starts its own coroutine.
        foregroundSyncJob?.cancel()
        foregroundSyncJob = null
    }

    private fun syncCatalog(force: Boolean, immediate: Boolean = false) {
        viewModelScope.launch {
            // force and immediate both reach the gate as force; a refused start leaves the UI
            // unchanged.
            if (!syncGate.tryStart(force = force || immediate)) return@launch
            // A background refresh over a non-empty library shows no spinner. For example, a
            // foreground sync with 200 tracks loaded leaves isSyncing untouched.
            if (force || allTracks.value.isEmpty()) {
                syncUi.value = syncUi.value.copy(isSyncing = true, errorMessage = null)
            }
            try {
                // Only force reaches the catalog; immediate affects just the gate.
                val result = catalog.sync(force = force)
                // Both NotModified and Updated reconcile sources and refresh lyrics.
                if (result !is SyncResult.Failed) {
                    reconcileDownloadSources()
                    playback.refreshLyrics()
                }
                when (result) {
                    SyncResult.NotModified -> {
                        // Only forced syncs, such as retrySync, announce their outcome; periodic
                        // syncs stay silent.
                        if (force) mutableMessages.emit("已是最新内容")
                        // Replacing the whole value also clears any earlier error and the
                        // cached-data flag.
                        syncUi.value = LibrarySyncUi(isSyncing = false)
                    }

                    is SyncResult.Updated -> {
                        if (force) mutableMessages.emit("内容已更新")
                        syncUi.value = LibrarySyncUi(isSyncing = false)
                    }

                    is SyncResult.Failed -> {
                        // The error text depends on whether saved data can still be shown.
                        syncUi.value = LibrarySyncUi(
                            isSyncing = false,
                            showingCachedData = result.cachedDataAvailable,
                            errorMessage = if (result.cachedDataAvailable) {
                                "网络不可用，正在显示已保存的音乐。"
                            } else {
                                "暂时无法连接音乐资料库。"
                            },
                        )
                    }
                }
            } finally {
                // Placed in finally so that the gate learns of the end even when sync throws or
                // the coroutine is cancelled.
                syncGate.finish()
            }
        }
    }

    // Re-resolves queued and current tracks whose remote audio source changed with the latest catalog.
    private suspend fun reconcileDownloadSources() {
        val manager = downloads ?: return
        val state = playback.state.value
        // If the current track is also in the queue, both map to one id, and the current track's
        // entry is kept because it comes later.
        val prepared = (state.queue + listOfNotNull(state.currentTrack)).associateBy { it.id }
        // The snapshot and the manager work run on the IO dispatcher; the playback updates happen
        // afterwards, back on the caller's context.
        val refreshed = withContext(Dispatchers.IO) {
            catalog.withTrackSnapshot { tracks ->
                val reconciledIds = manager.reconcileSources(tracks).mapTo(LinkedHashSet()) { it.id }
                tracks.mapNotNull { summary ->
                    val track = prepared[summary.id]
                    // Tracks that are not queued or playing, and catalog entries with a blank URL,
                    // are skipped.
                    if (track == null || summary.audioUrl.isBlank()) return@mapNotNull null
                    // Local files keep the remote URL in the summary.
                    val previousUrl = if (track.audioUrl.startsWith("file:")) {
                        track.summary.audioUrl
                    } else {
                        track.audioUrl
                    }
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
        refreshed.forEach { playback.refreshAudioSource(it) }
    }

    fun onAlbumSelected(albumId: Long?) {
        // Tapping the selected album again clears the selection: with 7 selected, choosing 7 gives
        // null, and choosing 9 gives 9.
        selectedAlbumId.value = if (selectedAlbumId.value == albumId) null else albumId
    }

    fun onTrackClicked(track: TrackSummary) {
        // This cancels a pending initial start so that it cannot replace the track the user chose.
        initialPlaybackJob?.cancel()
        // The queue is read before launching, so an album change made during loading does not
        // alter it.
        val queue = currentQueue()
        viewModelScope.launch { playTrackIntoQueue(track.id, queue) }
    }

    fun selectInitialTrack() = loadInitialTrack(autoplay = false)

    fun playInitialTrack() = loadInitialTrack(autoplay = true)

    private fun loadInitialTrack(autoplay: Boolean) {
        // Does nothing if a start is already in progress or a track is already loaded.
        if (mutableStartingInitialPlayback.value || playback.state.value.currentTrack != null) return
        val queue = currentQueue()
        mutableStartingInitialPlayback.value = true
        // The completion handler runs on a normal end, an early return, cancellation or failure,
        // so the flag always clears.
        initialPlaybackJob = viewModelScope.launch {
            // The stored settings are read here: they may reach latestSettings after the tracks.
            val initialTrack = initialTrackForCatalog(queue, catalog.observeLatestSettings().first())
                ?: return@launch
            playTrackIntoQueue(initialTrack.id, queue, autoplay = autoplay)
        }.also { job ->
            job.invokeOnCompletion { mutableStartingInitialPlayback.value = false }
        }
    }

    fun playFavorites(favorites: List<TrackSummary>) {
        // An empty list does nothing; otherwise the favorites, in their given order, become the
        // queue.
        val first = favorites.firstOrNull() ?: return
        initialPlaybackJob?.cancel()
        viewModelScope.launch {
            playTrackIntoQueue(first.id, favorites, repeatAll = true)
        }
    }

    fun downloadTrack(track: TrackSummary) {
        val manager = downloads ?: return
        manager.download(track, DownloadTrackLookup(catalog)::invoke)
    }

    fun downloadAlbum(albumId: Long) {
        val manager = downloads ?: return
        // The album's tracks are put in website order before they are handed to the manager.
        val tracks = allTracks.value.filter { it.albumId == albumId }
        manager.downloadAlbum(albumTracksInWebsiteOrder(tracks), AlbumDownloadTrackLookup(catalog)::invoke)
    }

    fun downloadUpdates(tracks: List<TrackSummary>) {
        val manager = downloads ?: return
        // Exactly one track takes the single-download path; any other count, zero included, goes
        // to downloadAlbum. In both cases the updates are then dismissed.
        if (tracks.size == 1) downloadTrack(tracks.single())
        else manager.downloadAlbum(tracks, DownloadUpdatesTrackLookup(catalog)::invoke)
        dismissDownloadUpdates(tracks)
    }

    fun dismissDownloadUpdates(tracks: List<TrackSummary>) {
        val manager = downloads ?: return
        manager.dismissUpdates(tracks.map { it.id })
    }

    fun removeDownload(trackId: Long) {
        val manager = downloads ?: return
        // A track that is not fully downloaded is removed without touching playback.
        if (manager.status(trackId) != SongDownloadStatus.Downloaded) {
            manager.remove(trackId)
            return
        }
        viewModelScope.launch {
            try {
                // The remote track is resolved first, and only then are the file removed and
                // playback switched, so a failed lookup leaves the local file in place.
                val remoteTrack = catalog.originalTrackForPlayback(trackId)
                    ?: throw IOException("Track $trackId is not in the catalog.")
                manager.remove(trackId)
                playback.useRemoteSourceAfterDownloadRemoval(remoteTrack)
            } catch (_: IOException) {
                mutableMessages.emit("播放资料暂未就绪，本地文件尚未删除。联网后请重试。")
            }
        }
    }

    fun onQueueTrackSelected(track: Track) {
        // The player's own queue is reused; when it is empty, the library queue is used instead.
        val queue = playback.state.value.queue.map(Track::summary)
        viewModelScope.launch {
            playTrackIntoQueue(track.id, queue.ifEmpty { currentQueue() })
        }
    }

    /**
     * With no album selected, tracks keep their catalog order; with an album selected, they are
     * filtered and put in website order.
     */
    private fun currentQueue(): List<TrackSummary> {
        val selectedAlbum = selectedAlbumId.value
        val tracks = allTracks.value.filter { selectedAlbum == null || it.albumId == selectedAlbum }
        return if (selectedAlbum == null) tracks else albumTracksInWebsiteOrder(tracks)
    }

    private suspend fun playTrackIntoQueue(
        trackId: Long,
        queue: List<TrackSummary>,
        repeatAll: Boolean = false,
        autoplay: Boolean = true,
    ) {
        // Only IOException is caught and turned into a message; any other exception goes on to the
        // caller.
        try {
            // A track missing from the catalog takes the same path as one that fails to load.
            val track = catalog.trackForPlayback(trackId)
                ?.let { downloads?.localize(it) ?: it }
                ?: throw IOException("Track $trackId is not in the catalog.")
            if (autoplay) playback.playFromSummaries(track, queue)
            else playback.selectFromSummaries(track, queue)
            // Repeat-all is set only after the queue has been handed to playback.
            if (repeatAll) playback.setRepeatAll()
        } catch (_: IOException) {
            mutableMessages.emit("暂时无法加载这首歌，请稍后重试。")
        }
    }

    companion object {
        /**
         * Leaving downloads null turns every download action into a no-op.
         */
        fun factory(
            catalog: CatalogSource,
            playback: PlaybackController,
            downloads: SongDownloadManager? = null,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The cast is unchecked: a LibraryViewModel is returned whatever class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LibraryViewModel(catalog, playback, downloads) as T
        }
    }
}
