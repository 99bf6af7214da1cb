/*
 * Holds the app-wide services, each created lazily on first access, so startup does no work until
 * some part of the app asks for one. The catalog repository and the default playback dependencies
 * share one database and one API client aimed at serverUrl. The default playback dependencies also
 * reuse songDownloadManager. Playback code reads playbackDependencies, which prefers an override
 * set through setPlaybackDependenciesOverride and otherwise falls back to the default. Coil
 * obtains its image loader from newImageLoader.
 */
package com.peldenia.music

import android.app.Application

import coil.ImageLoader
import coil.ImageLoaderFactory

import com.peldenia.music.analytics.AppAnalyticsReporter
import com.peldenia.music.artwork.createArtworkImageLoader
import com.peldenia.music.data.CatalogRepository
import com.peldenia.music.data.CatalogSource
import com.peldenia.music.data.local.CatalogDatabase
import com.peldenia.music.data.remote.OkHttpAppApi
import com.peldenia.music.download.SongDownloadManager
import com.peldenia.music.favorite.FavoriteManager
import com.peldenia.music.playback.AudioEffectsStore
import com.peldenia.music.playback.MediaCache
import com.peldenia.music.playback.PlaybackDependencies
import com.peldenia.music.playback.PlaybackDependenciesProvider
import com.peldenia.music.share.TrackShareManager

import okhttp3.HttpUrl.Companion.toHttpUrl

class MusicApplication : Application(), PlaybackDependenciesProvider, ImageLoaderFactory {
    /**
     * Volatile so that an override set on one thread is seen by playback reads on another thread.
     */
    @Volatile
    private var overridePlaybackDependencies: PlaybackDependencies? = null

    val audioEffectsStore: AudioEffectsStore by lazy { AudioEffectsStore(this) }
    val mediaCache: MediaCache by lazy { MediaCache(this) }
    val songDownloadManager: SongDownloadManager by lazy { SongDownloadManager(this) }
    val favoriteManager: FavoriteManager by lazy { FavoriteManager(this) }
    val trackShareManager: TrackShareManager by lazy { TrackShareManager(this) }
    /**
     * The server's address. The system property "music.server" sets it; the launcher and the tests
     * point it at the stub server on this machine.
     */
    private val serverUrl by lazy { System.getProperty("music.server", "https://music.example/").toHttpUrl() }
    /**
     * The device class is fixed at first access: a smallest width of 600 dp or more gives tablet,
     * and 411 gives phone.
     */
    val analyticsReporter: AppAnalyticsReporter by lazy {
        AppAnalyticsReporter(
            baseUrl = serverUrl,
            deviceClass = if (resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone",
        )
    }
    private val defaultCatalogRepository: CatalogRepository by lazy {
        val database = CatalogDatabase.build(this)
        CatalogRepository(
            dao = database.catalogDao(),
            api = OkHttpAppApi(serverUrl),
        )
    }
    private val defaultPlaybackDependencies: PlaybackDependencies by lazy {
        DefaultPlaybackDependencies(
            repository = defaultCatalogRepository,
            downloads = songDownloadManager,
        )
    }
    val catalogRepository: CatalogSource
        get() = defaultCatalogRepository
    /**
     * Passing null to the setter below drops the override and brings back the default.
     */
    override val playbackDependencies: PlaybackDependencies
        get() = overridePlaybackDependencies ?: defaultPlaybackDependencies

    fun setPlaybackDependenciesOverride(dependencies: PlaybackDependencies?) {
        overridePlaybackDependencies = dependencies
    }

    override fun newImageLoader(): ImageLoader = createArtworkImageLoader(this)
}
