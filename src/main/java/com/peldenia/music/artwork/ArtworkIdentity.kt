/*
 * Turns artwork URLs on listed hosts and exact paths into a stable key from their fileKey
 * parameter; anything else yields null.
 */
package com.peldenia.music.artwork

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

internal fun artworkCacheKey(url: String): String? {
    val parsed = url.toHttpUrlOrNull() ?: return null
    if (parsed.host !in ARTWORK_HOSTS || parsed.encodedPath !in ARTWORK_PATHS) return null
    // Example: fileKey=/a.jpg gives ahm-artwork:a.jpg.
    return parsed.queryParameter("fileKey")?.trim()?.takeIf { it.isNotEmpty() }
        ?.let { "ahm-artwork:${it.removePrefix("/")}" }
}

private val ARTWORK_HOSTS = setOf("artwork.example", "www.artwork.example", "203.0.113.10")
private val ARTWORK_PATHS = setOf("/api/media/file", "/api/poster-image")
