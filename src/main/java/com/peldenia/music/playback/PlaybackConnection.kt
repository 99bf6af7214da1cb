/*
 * Connects the app to the playback service through a MediaController and publishes a PlayerState
 * on a StateFlow. The controller is built asynchronously when this object is constructed. Commands
 * first record what was asked for (a pending play intent, a pending track id, or source-switch
 * fields) and update the state optimistically. They then act on the controller through
 * withController. Every player event and every 250 ms poll while playing runs updateState, which
 * reconciles the recorded requests with what the player reports. Jobs on a main-thread scope fill
 * in the queue, attach cover art, time out source switches after 15 s, and refresh lyrics under a
 * generation counter; close cancels them all.
 */
package com.peldenia.music.playback

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.peldenia.music.analytics.AppAnalyticsReporter
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Resets the state for a newly requested track. The queue holds only that track and the position
 * is zero. Duration comes from the track's metadata: 215 s becomes 215000 ms, and an unknown
 * duration becomes 0. Error, accompaniment and source-switch flags are cleared, and isPlaying is
 * true; startPlayback overrides isPlaying when autoplay is off.
 */
internal fun PlayerState.beginPlayback(track: Track): PlayerState {
    return copy(
        currentTrack = track,
        isPlaying = true,
        positionMs = 0L,
        durationMs = track.durationSeconds?.times(1000L) ?: 0L,
        queue = listOf(track),
        errorMessage = null,
        accompanimentActive = false,
        sourceSwitching = false,
        sourceNotice = null,
    )
}

/**
 * Builds the published state from one player snapshot. isPlaying needs play-when-ready and a state
 * other than ENDED, so a finished queue shows as paused even while play-when-ready is still true.
 * The error is always cleared here; updateState puts back the one it wants to keep.
 */
internal fun playbackStateFromSnapshot(
    currentTrack: Track?,
    queue: List<Track>,
    playWhenReady: Boolean,
    playbackState: Int,
    positionMs: Long,
    reportedDurationMs: Long,
    shuffleEnabled: Boolean,
    repeatMode: Int,
): PlayerState {
    val fallbackDurationMs = currentTrack
        ?.durationSeconds
        ?.times(1000L)
        ?: 0L
    // The player's duration wins only when it is set and positive. Example: with C.TIME_UNSET
    // reported and a 180 s track, the result is 180000 ms.
    val durationMs = reportedDurationMs.takeIf { it != C.TIME_UNSET && it > 0L }
        ?: fallbackDurationMs
    return PlayerState(
        currentTrack = currentTrack,
        isPlaying = playWhenReady && playbackState != Player.STATE_ENDED,
        positionMs = positionMs.coerceAtLeast(0L),
        durationMs = durationMs,
        queue = queue,
        shuffleEnabled = shuffleEnabled,
        repeatMode = repeatMode,
        errorMessage = null,
    )
}

/**
 * Resolves the play-when-ready value to publish and the pending intent to keep: a `null`
 * pending intent trusts `observed`; a matching observation clears the pending intent;
 * otherwise the pending intent is published and kept.
 */
internal fun reconcilePlayIntent(
    observedPlayWhenReady: Boolean,
    pendingPlayWhenReady: Boolean?,
): PlayIntentResolution = when {
    pendingPlayWhenReady == null -> PlayIntentResolution(observedPlayWhenReady, null)
    // Example: after play() sets the pending value to true, a snapshot still reporting false
    // publishes true and keeps it pending. The first snapshot reporting true clears it.
    observedPlayWhenReady == pendingPlayWhenReady -> PlayIntentResolution(observedPlayWhenReady, null)
    else -> PlayIntentResolution(pendingPlayWhenReady, pendingPlayWhenReady)
}

/**
 * Looks up the stable id in the current item first, then in the queue, then in the track shown
 * before. The displayed track survives while its item is briefly missing from the timeline. A null
 * id gives null.
 */
internal fun trackForActivePlayback(
    activeTrackId: Long?,
    currentItemTrack: Track?,
    queue: List<Track>,
    previousTrack: Track?,
): Track? {
    if (activeTrackId == null) return null
    return currentItemTrack?.takeIf { it.id == activeTrackId }
        ?: queue.firstOrNull { it.id == activeTrackId }
        ?: previousTrack?.takeIf { it.id == activeTrackId }
}

/**
 * Matches only when the media id is exactly the decimal form of the track id; a null media id
 * never matches.
 */
internal fun mediaItemBelongsToTrack(mediaId: String?, trackId: Long): Boolean = mediaId == trackId.toString()

/**
 * Polling continues while the intent is to play, including while buffering, and stops once the
 * player has ended.
 */
internal fun shouldPollPlayback(playWhenReady: Boolean, playbackState: Int): Boolean =
    playWhenReady && playbackState != Player.STATE_ENDED

/**
 * The default catalog casts the application context to PlaybackDependenciesProvider, so
 * construction throws if the application does not implement it.
 */
class PlaybackConnection(
    context: Context,
    private val analytics: AppAnalyticsReporter? = null,
    internal val catalog: PlaybackCatalog = (context.applicationContext as PlaybackDependenciesProvider)
        .playbackDependencies.catalog,
) : Player.Listener, PlaybackController, Closeable {
    internal val applicationContext = context.applicationContext
    /**
     * Controller callbacks and the commands run by withController are delivered on the main
     * thread.
     */
    private val controllerExecutor = ContextCompat.getMainExecutor(applicationContext)
    private val sessionToken = SessionToken(
        applicationContext,
        ComponentName(applicationContext, PlaybackService::class.java)
    )
    private val controllerFuture = MediaController.Builder(applicationContext, sessionToken).buildAsync()

    private val _state = MutableStateFlow(PlayerState())
    /**
     * Play intent that was requested but not yet observed on the player. null means the player's
     * own playWhenReady is trusted.
     */
    private var pendingPlayWhenReady: Boolean? = null
    /**
     * Track that was requested but is not yet the current item. While it is set and does not
     * match, updateState keeps showing the previous track and queue.
     */
    private var pendingTrackId: Long? = null
    /**
     * Set while a source switch is loading. It is cleared when the player reaches READY without an
     * error, or by the 15 s watchdog.
     */
    private var switchingTrackId: Long? = null
    /**
     * Last track whose source was swapped. Moving to another item reverts that track's
     * accompaniment copies to the original source.
     */
    private var switchedTrackId: Long? = null
    /**
     * Last known good position on the switched track, used when a fallback switch resumes.
     */
    private var lastSourcePositionMs = 0L
    private var sourceNotice: String? = null
    /**
     * Remote replacements, keyed by track id, for downloads whose local file has been removed.
     */
    private val removedDownloadSources = mutableMapOf<Long, Track>()
    /**
     * Makes analytics record a track once per run of playing it.
     */
    private var reportedTrackId: Long? = null
    /**
     * Track whose artwork is loaded or loading. It is reset to null on failure so a later
     * updateState can retry.
     */
    private var artworkTrackId: Long? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val playbackIdentity = PlaybackIdentityTracker()
    private var positionPollingJob: Job? = null
    private var queueHydrationJob: Job? = null
    private var sourceSwitchJob: Job? = null
    private var artworkJob: Job? = null
    private var lyricsRefreshJob: Job? = null
    /**
     * Incremented by each new playback and each lyrics refresh. Lyrics work that carries an older
     * value discards its result.
     */
    internal var lyricsRefreshGeneration = 0L
    /**
     * On connection, adds this listener and publishes a first snapshot; on close, removes the
     * listener. Controller failures go to reportControllerError.
     */
    private val controllerLifecycle = ControllerLifecycle(
        controllerFuture,
        controllerExecutor,
        { controller ->
            controller.addListener(this)
            updateState(controller)
        },
        { controller ->
            controller?.removeListener(this)
        },
        ::reportControllerError,
        ReleaseFutureHandler,
    )
    override val state: StateFlow<PlayerState> = _state.asStateFlow()

    override fun onEvents(player: Player, events: Player.Events) {
        // Any batch of player events triggers a full state rebuild.
        updateState(player)
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        // The identity tracker is updated before the source-switch check so the next updateState
        // sees the adopted id.
        playbackIdentity.onMediaItemTransition(mediaItem?.mediaId, reason)
        val switchedId = switchedTrackId
        // The player moved away from a track whose source was switched. The switch state is
        // dropped, and every accompaniment copy of that track in the queue is replaced with the
        // original. Returning to the track then plays the original.
        if (switchedId != null && mediaItem?.mediaId != switchedId.toString()) {
            cancelSourceSwitch()
            withController { controller ->
                for (index in 0 until controller.mediaItemCount) {
                    val item = controller.getMediaItemAt(index)
                    if (item.mediaId == switchedId.toString() && MediaItemFactory.isAccompaniment(item)) {
                        controller.replaceMediaItem(
                            index,
                            MediaItemFactory.withAccompaniment(item, false),
                        )
                    }
                }
            }
        }
    }

    /**
     * Handles errors in three ways. While accompaniment is active, it reverts to the original with
     * a notice instead of showing an error. When the current track plays a local file that has a
     * recorded remote copy, it switches to the remote copy. Otherwise it clears pending intents
     * and shows an error, with a specific message when the download was removed.
     */
    override fun onPlayerError(error: PlaybackException) {
        if (_state.value.accompanimentActive) {
            withController { controller ->
                changeSource(controller, enabled = false, notice = "伴奏暂时无法播放，已恢复原唱")
            }
            return
        }
        // The switch is abandoned before choosing a path, so the watchdog cannot fire after an
        // error has been handled.
        switchingTrackId = null
        sourceSwitchJob?.cancel()
        val currentTrack = _state.value.currentTrack
        val removedSource = currentTrack?.run { removedDownloadSources[id] }
        if (removedSource != null && currentTrack?.audioUrl?.startsWith("file:") == true) {
            useRemoteSourceAfterDownloadRemoval(removedSource)
            return
        }
        pendingPlayWhenReady = null
        pendingTrackId = null
        _state.update {
            it.copy(
                isPlaying = false,
                errorMessage = if (removedSource != null) "本地文件已删除，在线播放暂不可用。联网后点播放重试，或重新下载。" else "播放失败，请稍后重试。",
            )
        }
    }

    /**
     * Loads the track paused only when the controller has no current item. Otherwise existing
     * playback is left alone and only the state is republished.
     */
    override fun selectFromSummaries(track: Track, queue: List<TrackSummary>) {
        withController { controller ->
            if (controller.currentMediaItem == null) {
                startPlayback(track = track, queue = queue, autoplay = false)
            } else {
                updateState(controller)
            }
        }
    }

    override fun playFromSummaries(track: Track, queue: List<TrackSummary>) {
        startPlayback(track = track, queue = queue, autoplay = true)
    }

    /**
     * Loads the whole queue at once. A track that is not in the queue gives indexOfFirst a result
     * of -1, which is clamped to start at index 0.
     */
    fun play(track: Track, queue: List<Track>) {
        cancelSourceSwitch()
        lyricsRefreshGeneration += 1
        lyricsRefreshJob?.cancel()
        playbackIdentity.request(track.id)
        pendingPlayWhenReady = true
        pendingTrackId = track.id
        _state.value = _state.value.beginPlayback(track)
        startPositionPolling()
        withController { controller ->
            val items = queue.map(MediaItemFactory::from)
            val startIndex = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            controller.setMediaItems(items, startIndex, 0L)
            controller.prepare()
            controller.play()
            updateState(controller)
        }
    }

    /**
     * Starts with only the chosen track so it can begin at once; hydrateQueueAfterPlaybackStarts
     * adds the rest of the queue later. Any earlier hydration and lyrics work is cancelled first
     * so it cannot act on the new timeline.
     */
    private fun startPlayback(track: Track, queue: List<TrackSummary>, autoplay: Boolean) {
        cancelSourceSwitch()
        queueHydrationJob?.cancel()
        lyricsRefreshGeneration += 1
        lyricsRefreshJob?.cancel()
        playbackIdentity.request(track.id)
        pendingPlayWhenReady = autoplay
        pendingTrackId = track.id
        _state.value = _state.value.beginPlayback(track).copy(isPlaying = autoplay)
        if (autoplay) {
            startPositionPolling()
        }
        withController { controller ->
            val startIndex = queue.indexOfFirst { it.id == track.id }.coerceAtLeast(0)
            if (!autoplay) {
                // Without autoplay, the player is stopped and the item is set without prepare, so
                // it stays IDLE. toggle later prepares it when playback is started.
                controller.stop()
            }
            controller.setMediaItem(MediaItemFactory.from(track))
            if (autoplay) {
                controller.prepare()
                controller.play()
            } else {
                controller.pause()
            }
            updateState(controller)
            attachLocalArtwork(track)
            hydrateQueueAfterPlaybackStarts(queue, startIndex, track.id)
        }
    }

    // Starts with the selected track alone, then fills in the tracks before and after it.
    private fun hydrateQueueAfterPlaybackStarts(
        queue: List<TrackSummary>,
        startIndex: Int,
        currentTrackId: Long,
    ) {
        // With one item or none, there is nothing to add around the current track.
        if (queue.size <= 1) return
        queueHydrationJob = scope.launch {
            val tracksById = try {
                // A new selection within 350 ms cancels this job before any catalog work starts.
                delay(350)
                withContext(Dispatchers.IO) { resolveQueueTracks(queue, currentTrackId) }
            } catch (error: IOException) {
                _state.update {
                    it.copy(errorMessage = "暂时无法加载播放列表，请稍后重试。")
                }
                return@launch
            }
            withController { controller ->
                if (controller.currentMediaItem?.mediaId != currentTrackId.toString()) return@withController
                // Tracks before the start index are inserted at position 0 and the rest are
                // appended. Example: queue [A,B,C,D] starting at C gives [A,B] at 0, then C, then
                // [D], which is the original order. Ids missing from tracksById are dropped, and
                // deleted downloads are swapped for their remote copy.
                val before = queue.take(startIndex)
                    .mapNotNull { tracksById[it.id]?.let(::sourceAfterDownloadRemoval) }
                    .map(MediaItemFactory::from)
                val after = queue.drop(startIndex + 1)
                    .mapNotNull { tracksById[it.id]?.let(::sourceAfterDownloadRemoval) }
                    .map(MediaItemFactory::from)
                if (before.isNotEmpty()) controller.addMediaItems(0, before)
                if (after.isNotEmpty()) controller.addMediaItems(after)
                // Lyrics are refreshed now that the full queue is present.
                refreshLyrics()
            }
        }
    }

    /**
     * Loads cover art for the lock screen. It first decodes the cover URI through the content
     * resolver and shrinks the image. It falls back to localArtworkBytes, and gives up with
     * artworkTrackId cleared so a later updateState can retry. Repeated calls for the same track
     * do nothing.
     */
    private fun attachLocalArtwork(track: Track) {
        if (artworkTrackId == track.id) return
        artworkTrackId = track.id
        artworkJob?.cancel()
        artworkJob = scope.launch {
            val artwork = withContext(Dispatchers.IO) {
                runCatching {
                    applicationContext.contentResolver.openInputStream(Uri.parse(track.coverUrl))
                        ?.use(BitmapFactory::decodeStream)
                        ?.lockScreenArtwork()
                }.getOrNull() ?: localArtworkBytes(track)
            } ?: run {
                artworkTrackId = null
                return@launch
            }
            withController { controller ->
                val index = controller.currentMediaItemIndex
                // The current item may have changed during decoding, so the artwork is written
                // only if the current index is valid and still belongs to this track.
                if (index !in 0 until controller.mediaItemCount ||
                    !mediaItemBelongsToTrack(controller.getMediaItemAt(index).mediaId, track.id)
                ) {
                    return@withController
                }
                val item = controller.getMediaItemAt(index)
                controller.replaceMediaItem(
                    index,
                    item.buildUpon().setMediaMetadata(
                        item.mediaMetadata.buildUpon()
                            .setArtworkData(artwork, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                            .build()
                    ).build()
                )
                updateState(controller)
            }
        }
    }

    override fun toggle() {
        // The new value is derived from the displayed state, not from the player, so the button
        // follows what the user sees.
        val shouldPlay = !_state.value.isPlaying
        pendingPlayWhenReady = shouldPlay
        _state.update { it.copy(isPlaying = shouldPlay, errorMessage = null) }
        if (shouldPlay) {
            startPositionPolling()
        }
        withController { controller ->
            if (shouldPlay) {
                // A finished track restarts from 0.
                if (controller.playbackState == Player.STATE_ENDED) {
                    controller.seekTo(0L)
                }
                // An IDLE player, for example after a paused start or an error, must be prepared
                // before play has any effect.
                if (controller.playbackState == Player.STATE_IDLE) {
                    controller.prepare()
                }
                controller.play()
            } else {
                controller.pause()
            }
            updateState(controller)
        }
    }

    /**
     * Drops all source-switch bookkeeping and its watchdog. Each new playback calls this so an old
     * switch cannot act on the new track.
     */
    private fun cancelSourceSwitch() {
        sourceSwitchJob?.cancel()
        switchingTrackId = null
        switchedTrackId = null
        lastSourcePositionMs = 0L
        sourceNotice = null
    }

    /**
     * Ignored while a switch is in flight or when the track has no accompaniment URL. Otherwise it
     * flips relative to whether the current item is already the accompaniment.
     */
    override fun toggleAccompaniment() {
        if (_state.value.sourceSwitching) return
        val track = _state.value.currentTrack ?: return
        if (track.accompanimentUrl.isNullOrBlank()) return
        withController { controller ->
            changeSource(controller, !MediaItemFactory.isAccompaniment(controller.currentMediaItem))
        }
    }

    /**
     * Swaps the current item between original and accompaniment while keeping position and play
     * intent. It marks the switch as in flight and arms a 15 s watchdog; updateState clears the
     * switch when the new source is ready.
     */
    private fun changeSource(
        controller: MediaController,
        enabled: Boolean,
        notice: String? = null,
    ) {
        val item = controller.currentMediaItem ?: return
        val track = MediaItemFactory.toTrackOrNull(item) ?: return
        if (enabled && track.accompanimentUrl.isNullOrBlank()) {
            return
        }
        // A fallback switch resumes from the last position the previous source reached.
        val position = if (
            switchedTrackId == track.id &&
            notice != null
        ) {
            lastSourcePositionMs
        } else {
            controller.currentPosition
        }.coerceAtLeast(0L)
        // Example: the original played to 42000 ms and the user switched. If the accompaniment
        // then fails and a notice is passed, playback resumes at 42000 ms, kept by updateState and
        // seekTo, rather than at the controller's current position.
        lastSourcePositionMs = position
        // A pending intent from a play or toggle that is still in flight beats the player's value,
        // so switching during startup keeps the requested intent.
        val wasPlaying = pendingPlayWhenReady ?: controller.playWhenReady
        val index = controller.currentMediaItemIndex
        sourceSwitchJob?.cancel()
        switchingTrackId = track.id
        switchedTrackId = track.id
        sourceNotice = notice
        pendingPlayWhenReady = wasPlaying
        _state.update {
            it.copy(
                errorMessage = null,
                accompanimentActive = enabled,
                sourceSwitching = true,
                sourceNotice = notice,
            )
        }
        // Replacing the current item resets its position and preparation, and the player moves on
        // from a removed current item as its repeat mode says. So the new item goes after it and is
        // sought to at the captured position before the old one is removed; it then stands at the
        // same index, is re-prepared, and given the previous play intent.
        controller.addMediaItem(index + 1, MediaItemFactory.withAccompaniment(item, enabled))
        controller.seekTo(index + 1, position)
        controller.removeMediaItem(index)
        controller.prepare()
        controller.playWhenReady = wasPlaying
        // Watchdog: if this track is still switching after 15 s, it acts. A stuck accompaniment
        // falls back to the original, which arms a new watchdog. A stuck original is paused and
        // shows a timeout error.
        sourceSwitchJob = scope.launch {
            delay(15_000)
            withController { switchController ->
                if (switchingTrackId != track.id) return@withController
                if (MediaItemFactory.isAccompaniment(switchController.currentMediaItem)) {
                    changeSource(switchController, false, "伴奏加载超时，已恢复原唱")
                } else {
                    switchingTrackId = null
                    switchController.pause()
                    _state.update {
                        it.copy(
                            errorMessage = "音源加载超时，请重试播放",
                            sourceSwitching = false,
                        )
                    }
                }
            }
        }
        updateState(controller)
    }

    /**
     * For a file URI whose file no longer exists, returns the recorded remote copy if there is
     * one. Every other track is returned unchanged.
     */
    private fun sourceAfterDownloadRemoval(track: Track): Track {
        val uri = Uri.parse(track.audioUrl)
        if (uri.scheme == "file") {
            val path = uri.path
            if (path != null && File(path).exists()) {
                return track
            }
            return removedDownloadSources[track.id] ?: track
        }
        return track
    }

    /**
     * Accepts only a track that already points at http or https, and touches only queue items
     * still on local files.
     */
    override fun useRemoteSourceAfterDownloadRemoval(track: Track) {
        if (!track.audioUrl.startsWith("https://") && !track.audioUrl.startsWith("http://")) {
            return
        }
        replacePreparedAudio(track, onlyLocal = true)
    }

    override fun refreshAudioSource(track: Track) {
        replacePreparedAudio(track, onlyLocal = false)
    }

    /**
     * Swaps the audio of every queue item of this track whose URL differs from the track's own.
     * The remote URL is taken from the summary when the track points at a local file, and it is
     * recorded for later error recovery and queue hydration. If the current non-accompaniment item
     * was replaced, the saved index, position and play intent are restored, and the player is
     * prepared when IDLE.
     */
    private fun replacePreparedAudio(track: Track, onlyLocal: Boolean) {
        val remoteUrl = if (track.audioUrl.startsWith("file:")) track.summary.audioUrl else track.audioUrl
        if (!remoteUrl.startsWith("https://") && !remoteUrl.startsWith("http://")) {
            return
        }
        removedDownloadSources[track.id] = track.copy(audioUrl = remoteUrl)
        withController { controller ->
            val index = controller.currentMediaItemIndex
            val position = controller.currentPosition.coerceAtLeast(0L)
            val shouldPlay = pendingPlayWhenReady ?: controller.playWhenReady
            var replacedCurrentSong = false
            for (mediaIndex in 0 until controller.mediaItemCount) {
                val mediaItem = controller.getMediaItemAt(mediaIndex)
                if (mediaItem.mediaId != track.id.toString()) continue
                val currentAudioUrl = MediaItemFactory.toTrackOrNull(mediaItem)?.audioUrl ?: continue
                // Skips items already on this URL; with onlyLocal, also skips items that are not
                // on a local file.
                if (
                    currentAudioUrl == track.audioUrl ||
                    onlyLocal && !currentAudioUrl.startsWith("file:")
                ) {
                    continue
                }
                controller.replaceMediaItem(
                    mediaIndex,
                    MediaItemFactory.withAudioSource(mediaItem, track),
                )
                if (
                    mediaIndex == index &&
                    !MediaItemFactory.isAccompaniment(mediaItem)
                ) {
                    replacedCurrentSong = true
                }
            }
            if (replacedCurrentSong) {
                pendingPlayWhenReady = shouldPlay
                controller.seekTo(index, position)
                controller.playWhenReady = shouldPlay
                if (controller.playbackState == Player.STATE_IDLE) {
                    controller.prepare()
                }
            }
            updateState(controller)
        }
    }

    override fun previous() {
        withController { controller ->
            controller.seekToPreviousMediaItem()
            updateState(controller)
        }
    }

    override fun next() {
        withController { controller ->
            controller.seekToNextMediaItem()
            updateState(controller)
        }
    }

    override fun seekTo(positionMs: Long) {
        withController { controller ->
            if (controller.currentMediaItem?.mediaId == switchedTrackId?.toString()) {
                lastSourcePositionMs = positionMs.coerceAtLeast(0L)
            }
            controller.seekTo(positionMs.coerceAtLeast(0L))
            updateState(controller)
        }
    }

    override fun toggleShuffle() {
        withController { controller ->
            controller.shuffleModeEnabled = !controller.shuffleModeEnabled
            updateState(controller)
        }
    }

    override fun cycleRepeatMode() {
        withController { controller ->
            controller.repeatMode = when (controller.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
            updateState(controller)
        }
    }

    override fun setRepeatAll() {
        withController { controller ->
            controller.repeatMode = Player.REPEAT_MODE_ALL
            updateState(controller)
        }
    }

    override fun clearError() {
        _state.update { it.copy(errorMessage = null) }
    }

    /**
     * Bumps the generation and cancels the previous refresh. It collects the current id first,
     * then queue ids in order, with duplicates removed.
     */
    override fun refreshLyrics() {
        lyricsRefreshGeneration += 1
        val generation = lyricsRefreshGeneration
        lyricsRefreshJob?.cancel()
        withController { controller ->
            if (generation != lyricsRefreshGeneration) return@withController
            val currentId = controller.currentMediaItem?.mediaId?.toLongOrNull()
            val ids = buildList {
                if (currentId != null) add(currentId)
                for (index in 0 until controller.mediaItemCount) {
                    controller.getMediaItemAt(index).mediaId.toLongOrNull()?.let(::add)
                }
            }.distinct()
            if (ids.isEmpty()) return@withController
            lyricsRefreshJob = scope.launch {
                withContext(Dispatchers.IO) { refreshLyricsForIds(this, currentId, ids, this@PlaybackConnection, generation) }
                // The state is republished only if no newer refresh or playback started during the
                // fetch.
                if (generation == lyricsRefreshGeneration) {
                    withController(::updateState)
                }
            }
        }
    }

    override fun close() {
        sourceSwitchJob?.cancel()
        positionPollingJob?.cancel()
        queueHydrationJob?.cancel()
        artworkJob?.cancel()
        lyricsRefreshJob?.cancel()
        scope.cancel()
        controllerLifecycle.close()
    }

    /**
     * Runs the block once controllerLifecycle provides a controller. Any exception becomes the
     * service-unavailable state instead of propagating.
     */
    internal fun withController(block: (MediaController) -> Unit) {
        controllerLifecycle.execute { controller ->
            runControllerAction(controller, block)
        }
    }

    /**
     * Rebuilds the published state from the player. It records fallback positions, completes
     * source switches, resolves the stable track identity, holds the old display while a requested
     * track loads, reconciles play intent, triggers artwork and analytics, and starts or stops
     * polling.
     */
    internal fun updateState(player: Player) {
        val item = player.currentMediaItem
        val switchedId = switchedTrackId
        // Only a ready, error-free position above 0 counts as a real resume point.
        if (item?.mediaId == switchedId?.toString() &&
            player.playbackState == Player.STATE_READY &&
            player.playerError == null &&
            player.currentPosition > 0L
        ) {
            lastSourcePositionMs = player.currentPosition
        }
        if (
            switchingTrackId != null &&
            player.playbackState == Player.STATE_READY &&
            player.playerError == null
        ) {
            // A new source may report a position at or past its own duration. Example: with a
            // duration of 200000 ms and a position of 201000 ms, it seeks to 199900 ms.
            if (player.duration > 0 && player.currentPosition >= player.duration) {
                player.seekTo((player.duration - 100L).coerceAtLeast(0L))
            }
            switchingTrackId = null
            sourceSwitchJob?.cancel()
        }
        val queue = buildList {
            repeat(player.mediaItemCount) { index ->
                addIfTrack(player.getMediaItemAt(index))
            }
        }
        // Seeds the tracker with the current item's id only when no id is held.
        playbackIdentity.currentTrackId(item?.mediaId)
        val queueIds = queue.mapTo(mutableSetOf()) { it.id }
        val stableTrackId = playbackIdentity.reconcileTimeline(item?.mediaId, queueIds)
        val currentTrack = trackForActivePlayback(
            activeTrackId = stableTrackId,
            currentItemTrack = item?.let(MediaItemFactory::toTrackOrNull),
            queue = queue,
            previousTrack = _state.value.currentTrack,
        )
        // While a requested track is still loading, keep showing it instead of the old timeline.
        val resolvingTransition = pendingTrackId?.let { item?.mediaId != it.toString() } == true
        val projectedTrack = if (resolvingTransition) _state.value.currentTrack else currentTrack
        val projectedQueue = if (resolvingTransition) _state.value.queue else queue
        // The requested item is now current, so the pending hold ends.
        if (pendingTrackId?.let { item?.mediaId == it.toString() } == true) {
            pendingTrackId = null
        }
        val playIntentReconciliation = reconcilePlayIntent(
            observedPlayWhenReady = player.playWhenReady,
            pendingPlayWhenReady = pendingPlayWhenReady,
        )
        pendingPlayWhenReady = playIntentReconciliation.remainingPendingPlayWhenReady
        if (projectedTrack != null && artworkTrackId != projectedTrack.id && projectedTrack.coverUrl.isNullOrBlank().not()) {
            attachLocalArtwork(projectedTrack)
        }
        // Analytics is recorded once per track, and only when the player is actually playing.
        if (player.isPlaying && projectedTrack != null && reportedTrackId != projectedTrack.id) {
            reportedTrackId = projectedTrack.id
            analytics?.recordMusicPlay(projectedTrack)
        }
        // The previous message is kept only while the player still reports an error; otherwise it
        // is cleared.
        val errorMessage = if (player.playerError != null) _state.value.errorMessage else null
        _state.value = playbackStateFromSnapshot(
            currentTrack = projectedTrack,
            queue = projectedQueue,
            playWhenReady = playIntentReconciliation.effectivePlayWhenReady &&
                player.playerError == null,
            playbackState = player.playbackState,
            positionMs = player.currentPosition.coerceAtLeast(0L),
            reportedDurationMs = player.duration,
            shuffleEnabled = player.shuffleModeEnabled,
            repeatMode = player.repeatMode,
        ).copy(
            errorMessage = errorMessage,
            accompanimentActive = MediaItemFactory.isAccompaniment(player.currentMediaItem),
            sourceSwitching = switchingTrackId != null,
            sourceNotice = sourceNotice,
        )
        // Polling runs only while the reconciled intent is to play and the player has not ended.
        if (shouldPollPlayback(playIntentReconciliation.effectivePlayWhenReady, player.playbackState)) {
            startPositionPolling()
        } else {
            positionPollingJob?.cancel()
            positionPollingJob = null
        }
    }

    private fun MutableList<Track>.addIfTrack(item: MediaItem) {
        MediaItemFactory.toTrackOrNull(item)?.let(::add)
    }

    /**
     * Any throwable from a command clears both pending requests and shows a not-playing,
     * service-unavailable state. It is not rethrown.
     */
    private fun runControllerAction(
        controller: MediaController,
        block: (MediaController) -> Unit,
    ) {
        try {
            block(controller)
        } catch (error: Throwable) {
            pendingPlayWhenReady = null
            pendingTrackId = null
            _state.update {
                it.copy(
                    isPlaying = false,
                    errorMessage = "播放服务暂不可用。",
                )
            }
        }
    }

    /**
     * Sets the same not-playing, service-unavailable state as runControllerAction.
     */
    internal fun reportControllerError(error: Throwable) {
        pendingPlayWhenReady = null
        pendingTrackId = null
        _state.update {
            it.copy(
                isPlaying = false,
                errorMessage = "播放服务暂不可用。",
            )
        }
    }

    /**
     * Keeps at most one polling job. Every 250 ms it calls updateState, which cancels the job once
     * playback should stop.
     */
    private fun startPositionPolling() {
        if (positionPollingJob?.isActive == true) return
        positionPollingJob = scope.launch {
            while (isActive) {
                delay(250)
                withController(::updateState)
            }
        }
    }

    // Crops to a centered square, scales to 512px and drops results larger than 700 KiB.
    internal fun Bitmap.lockScreenArtwork(): ByteArray? {
        // Example: a 1200×800 image gives side 800 and a crop starting at x 200, y 0. It is then
        // scaled to 512×512 and encoded as JPEG at quality 88.
        val side = minOf(width, height)
        val square = Bitmap.createBitmap(this, (width - side) / 2, (height - side) / 2, side, side)
        val artwork = Bitmap.createScaledBitmap(square, 512, 512, true)
        return ByteArrayOutputStream().use { output ->
            artwork.compress(Bitmap.CompressFormat.JPEG, 88, output)
            output.toByteArray()
        }.takeIf { it.size <= 700 * 1024 }.also {
            // The identity checks avoid recycling a bitmap that a create call returned unchanged.
            // The receiver itself is never recycled here.
            if (artwork !== square) artwork.recycle()
            if (square !== this) square.recycle()
        }
    }
}
