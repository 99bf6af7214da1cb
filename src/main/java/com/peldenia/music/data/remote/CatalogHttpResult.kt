/*
 * Gives a catalog fetch's outcome: unchanged, or a new body with its ETag.
 */
package com.peldenia.music.data.remote

sealed interface CatalogHttpResult {
    data object NotModified : CatalogHttpResult
    data class Modified(val etag: String, val body: CatalogDto) : CatalogHttpResult
}
