/*
 * Hosts an ExoPlayer inside a media library session. onCreate builds the audio path (an
 * enhancement processor, then a tee that copies audio to AudioReactiveMeter). It sets streaming
 * buffer thresholds, reads media through the app's media cache, and defaults to repeat-all.
 * Library browsing and item lookups run as coroutines on an IO scope, each exposed as a
 * ListenableFuture through asListenableFuture. onAddMediaItems turns id-only items into full items
 * from the catalog. onDestroy stops lyrics and scopes, then releases the session before the
 * player.
 */
package com.peldenia.music.playback

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.TeeAudioProcessor
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionError
import com.peldenia.music.MusicApplication
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Runs each task on the calling thread, so the cancellation listener cancels the job as soon as
 * the future is cancelled.
 */
private val directExecutor: Executor = Executor(Runnable::run)

/**
 * Runs [block] in this scope behind a [ListenableFuture] labelled [tag]; cancelling the
 * future cancels the job.
 */
internal fun <T> CoroutineScope.asListenableFuture(
    tag: String,
    block: suspend () -> T,
): ListenableFuture<T> = CallbackToFutureAdapter.getFuture { completer ->
    val job = launch {
        try {
            completer.set(block())
        } catch (cancellation: CancellationException) {
            // Must come before the generic `Throwable` handler below, or cancellation would
            // be reported as a failure.
            completer.setCancelled()
        } catch (failure: Throwable) {
            completer.setException(failure)
        }
    }
    // Cancelling the future cancels the coroutine running the block.
    completer.addCancellationListener({ job.cancel() }, directExecutor)
    // The returned tag serves as the future's debug label.
    tag
}

/**
 * Media session service that owns the player; PlaybackConnection connects to it through a
 * SessionToken.
 */
@OptIn(UnstableApi::class)
class PlaybackService : MediaLibraryService() {
    private lateinit var session: MediaLibrarySession
    private lateinit var player: ExoPlayer
    private lateinit var sessionLyrics: SessionLyrics
    /**
     * IO scope for catalog lookups in the library callback and for the enhancement processor.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Main-thread scope used by SessionLyrics.
     */
    private val metadataScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        // Casts the application to both PlaybackDependenciesProvider and MusicApplication, so a
        // different application class makes onCreate throw.
        val deps = (application as PlaybackDependenciesProvider).playbackDependencies
        val mediaCache = (application as MusicApplication).mediaCache
        val audioEffectsStore = (application as MusicApplication).audioEffectsStore
        val enhancementAudioProcessor = EnhancementAudioProcessor(
            audioEffectsStore,
            serviceScope,
        )
        // Streaming buffer thresholds in milliseconds, with time thresholds prioritised over size
        // thresholds.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMsForStreaming(
                10_000,
                90_000,
                300,
                1_500,
            )
            .setPrioritizeTimeOverSizeThresholdsForStreaming(true)
            .build()
        // The tee passes audio through unchanged while copying each buffer to the meter. A flush
        // reconfigures the meter for the new encoding and resets it.
        val audioMeterProcessor = TeeAudioProcessor(
            object : TeeAudioProcessor.AudioBufferSink {
                override fun flush(sampleRateHz: Int, channelCount: Int, encoding: Int) {
                    AudioReactiveMeter.configure(encoding)
                    AudioReactiveMeter.reset()
                }

                override fun handleBuffer(buffer: ByteBuffer) {
                    AudioReactiveMeter.accept(buffer)
                }
            },
        )
        val renderersFactory = object : DefaultRenderersFactory(this) {
            // Float output is turned off whatever the requested flag. The processors run in array
            // order, so the meter sees audio after enhancement.
            override fun buildAudioSink(
                context: Context,
                enableFloatOutput: Boolean,
                enableAudioTrackPlaybackParams: Boolean,
            ): AudioSink {
                return DefaultAudioSink.Builder(context)
                    .setEnableFloatOutput(false)
                    .setAudioProcessors(arrayOf(enhancementAudioProcessor, audioMeterProcessor))
                    .build()
            }
        }

        // Media sources read through the cache's data source factory. New players start with
        // repeat-all and shuffle off.
        player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(mediaCache.dataSourceFactory()),
            )
            .setLoadControl(loadControl)
            .build().apply {
                repeatMode = Player.REPEAT_MODE_ALL
                shuffleModeEnabled = false
            }

        session = MediaLibrarySession.Builder(
            this,
            player,
            LibraryCallback(deps.catalog, serviceScope),
        ).build()
        sessionLyrics = SessionLyrics(player, metadataScope)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    /**
     * The session is released before the player it wraps. Lyrics and the scopes stop first so no
     * work reaches a released player.
     */
    override fun onDestroy() {
        sessionLyrics.close()
        metadataScope.cancel()
        AudioReactiveMeter.reset()
        serviceScope.cancel()
        session.release()
        player.release()
        super.onDestroy()
    }

    private class LibraryCallback(
        private val catalog: PlaybackCatalog,
        private val serviceScope: CoroutineScope,
    ) : MediaLibrarySession.Callback {
        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // The root item is static, so it is answered immediately.
            return Futures.immediateFuture(
                LibraryResult.ofItem(MediaItemFactory.rootItem(), params),
            )
        }

        /**
         * The root lists albums; an album id lists that album's tracks with the album title. An
         * unparseable or unknown album gives an empty page, and a failing catalog call fails the
         * future.
         */
        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            return serviceScope.asListenableFuture("getChildren:${parentId}") {
                if (parentId == MediaItemFactory.ROOT_ID) {
                    val items = catalog.albums().map(MediaItemFactory::albumItem)
                    LibraryResult.ofItemList(
                        ImmutableList.copyOf(items.pageItems(page, pageSize)),
                        params,
                    )
                } else {
                    val albumId = MediaItemFactory.albumIdFromMediaId(parentId)
                    if (albumId == null) {
                        LibraryResult.ofItemList(
                            ImmutableList.copyOf(emptyList<MediaItem>().pageItems(page, pageSize)),
                            params,
                        )
                    } else {
                        val album = catalog.albums().firstOrNull { it.id == albumId }
                            ?: return@asListenableFuture LibraryResult.ofItemList(
                                ImmutableList.copyOf(emptyList<MediaItem>().pageItems(page, pageSize)),
                                params,
                            )
                        val items = catalog.tracks(albumId).map { track ->
                            MediaItemFactory.trackLeaf(track, album.title)
                        }
                        LibraryResult.ofItemList(
                            ImmutableList.copyOf(items.pageItems(page, pageSize)),
                            params,
                        )
                    }
                }
            }
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            return serviceScope.asListenableFuture("getItem:${mediaId}") {
                // Resolves the root, then any id not in album form as a track, then albums.
                // Anything not found returns ERROR_BAD_VALUE.
                val item = when {
                    mediaId == MediaItemFactory.ROOT_ID -> MediaItemFactory.rootItem()
                    MediaItemFactory.albumIdFromMediaId(mediaId) == null -> {
                        // Tracks are matched by the decimal form of their id.
                        val track = catalog.tracks().firstOrNull { it.id.toString() == mediaId }
                        track?.let { summary ->
                            val album = catalog.albums().firstOrNull { it.id == summary.albumId }
                            MediaItemFactory.trackLeaf(summary, album?.title.orEmpty())
                        }
                    }
                    else -> {
                        val albumId = MediaItemFactory.albumIdFromMediaId(mediaId)
                        albumId?.let { id ->
                            catalog.albums().firstOrNull { it.id == id }?.let(MediaItemFactory::albumItem)
                        }
                    }
                } ?: return@asListenableFuture LibraryResult.ofError(
                    SessionError.ERROR_BAD_VALUE,
                )
                LibraryResult.ofItem(item, null)
            }
        }

        // Items that arrive with only a media id are replaced by full items loaded from the catalog.
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> {
            return serviceScope.asListenableFuture("addMediaItems") {
                // Items that already decode to a Track are kept. The missing parseable ids are
                // fetched in one catalog call. Ids that do not parse or are not found pass through
                // unchanged, and the order is kept.
                val fullItems = mediaItems.mapNotNull(MediaItemFactory::toTrackOrNull)
                val byId = fullItems.associateBy { it.id }
                val missingIds = mediaItems.mapNotNull { it.mediaId.toLongOrNull() }
                    .filterNot(byId::containsKey)
                val fetched = catalog.tracksForPlayback(missingIds)
                mediaItems.map { item ->
                    if (MediaItemFactory.toTrackOrNull(item) != null) {
                        item
                    } else {
                        val mediaId = item.mediaId.toLongOrNull()
                        val track = mediaId?.let(fetched::get)
                        track?.let(MediaItemFactory::from) ?: item
                    }
                }.toMutableList()
            }
        }

        /**
         * A negative page or a non-positive size returns the whole list. Example: with 25 items
         * and a page size of 10, page 2 gives items 20 to 24 and page 3 gives an empty list.
         */
        private fun <T> List<T>.pageItems(page: Int, pageSize: Int): List<T> {
            if (page < 0 || pageSize <= 0) return this
            val startIndex = page * pageSize
            if (startIndex >= size) return emptyList()
            val endIndexExclusive = minOf(size, startIndex + pageSize)
            return subList(startIndex, endIndexExclusive)
        }
    }
}
