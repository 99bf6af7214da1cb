/*
 * Rewrites matching Coil requests to use the stable artwork key for disk and memory caches, so
 * artwork URLs with the same fileKey share one entry. Before the first disk read for a URL, any
 * entry stored under the raw URL is copied to the stable key; a concurrent set plus a mutex limit
 * that check to once per URL per interceptor.
 */
package com.peldenia.music.artwork

import coil.disk.DiskCache
import coil.intercept.Interceptor
import coil.request.ImageRequest
import coil.request.ImageResult
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class ArtworkIdentityInterceptor(
    private val cache: DiskCache,
) : Interceptor {
    private val checkedUrls = ConcurrentHashMap.newKeySet<String>()
    private val migrationLock = Mutex()

    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val request = chain.request
        val data = request.data.toString()
        val cacheKey = artworkCacheKey(data) ?: return chain.proceed(request)
        // Caller-set keys are kept; the rewrite needs both unset.
        if (request.diskCacheKey != null || request.memoryCacheKey != null) return chain.proceed(request)

        // Move an entry cached under the raw URL to the stable key, once per URL.
        if (request.diskCachePolicy.readEnabled && data !in checkedUrls) {
            withContext(Dispatchers.IO) {
                migrationLock.withLock {
                    // Rechecked under the lock, as another coroutine may have handled this URL
                    // meanwhile.
                    if (data !in checkedUrls) {
                        reuseLegacyEntry(data, cacheKey)
                        // Marked even when nothing was copied, so it is not rechecked.
                        checkedUrls.add(data)
                    }
                }
            }
        }

        val identityRequest = request.newBuilder()
            .diskCacheKey(cacheKey)
            .memoryCacheKey(cacheKey)
            .build()
        return chain.proceed(identityRequest)
    }

    private fun reuseLegacyEntry(url: String, key: String) {
        try {
            // An existing stable-key entry is never overwritten.
            cache.openSnapshot(key)?.use { return }
            val snapshot = cache.openSnapshot(url) ?: return
            snapshot.use {
                val editor = cache.openEditor(key) ?: return
                try {
                    cache.fileSystem.copy(it.data, editor.data)
                    cache.fileSystem.copy(it.metadata, editor.metadata)
                    editor.commit()
                } catch (error: Exception) {
                    editor.abort()
                    throw error
                }
            }
        } catch (_: IOException) {
            // Cache migration failures are ignored.
        }
    }
}
