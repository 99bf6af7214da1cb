/*
 * Builds the artwork image loader and fetches artwork bitmaps through it. The disk cache sits in
 * the directory chosen by artworkDirectory, and that same cache instance is handed to
 * ArtworkIdentityInterceptor.
 */
package com.peldenia.music.artwork

import android.content.Context
import android.graphics.Bitmap

import androidx.core.graphics.drawable.toBitmap

import coil.Coil
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.ImageRequest
import coil.request.SuccessResult

import java.io.File

/**
 * Moves the legacy Coil cache directory to the backup-excluded artwork location.
 * Falls back to the legacy directory if the rename fails.
 */
internal fun artworkDirectory(legacy: File, persistent: File): File {
    // If the persistent directory already exists it is used and the legacy one is left alone; if
    // there is no legacy directory, there is nothing to move.
    if (persistent.exists() || !legacy.isDirectory) return persistent
    persistent.parentFile?.mkdirs()
    return if (legacy.renameTo(persistent)) persistent else legacy
}

internal fun createArtworkImageLoader(
    context: Context,
    directory: File = artworkDirectory(
        legacy = context.cacheDir.resolve("image_cache"),
        persistent = context.noBackupFilesDir.resolve("artwork_cache"),
    ),
): ImageLoader {
    val diskCache = DiskCache.Builder()
        .directory(directory)
        .maxSizeBytes(268_435_456L)
        .build()
    return ImageLoader.Builder(context)
        .memoryCache {
            MemoryCache.Builder(context)
                .maxSizePercent(0.25)
                .build()
        }
        .diskCache(diskCache)
        .components {
            add(ArtworkIdentityInterceptor(diskCache))
        }
        .respectCacheHeaders(false)
        .crossfade(false)
        .build()
}

internal suspend fun cachedArtworkBitmap(
    context: Context,
    url: String,
    size: Int,
    imageLoader: ImageLoader = Coil.imageLoader(context),
): Bitmap? {
    if (url.isBlank()) return null
    val request = ImageRequest.Builder(context)
        .data(url)
        .size(size)
        .allowHardware(false)
        .build()
    val result = imageLoader.execute(request)
    // Any result that is not a success yields null, as a blank url does above.
    return (result as? SuccessResult)?.drawable?.toBitmap()
}
