/*
 * Builds the player's data-source factory, which reads media through an on-disk cache capped at
 * 512 MiB with least-recently-used eviction. Data that is not cached comes from DefaultDataSource,
 * which sends http(s) URIs to the configured HTTP factory.
 */
package com.peldenia.music.playback

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

class MediaCache(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The cap is 512 × 1024 × 1024 = 536,870,912 bytes. Media3 lets only one SimpleCache hold a
     * given folder at a time, so a second MediaCache built while this one is open would fail on
     * the same folder.
     */
    private val cache = SimpleCache(
        File(context.cacheDir, "streaming-media"),
        LeastRecentlyUsedCacheEvictor(512L * 1024L * 1024L),
        StandaloneDatabaseProvider(context),
    )

    fun dataSourceFactory(): DataSource.Factory {
        // Cross-protocol redirects let a stream move between http and https. The timeouts are in
        // milliseconds.
        val httpFactory: HttpDataSource.Factory = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20_000)
            .setReadTimeoutMs(30_000)

        val upstreamFactory: DataSource.Factory = DefaultDataSource.Factory(
            appContext,
            httpFactory,
        )

        // Cached bytes are served when present. If the cache itself fails, the request skips the
        // cache instead of failing playback.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }
}
