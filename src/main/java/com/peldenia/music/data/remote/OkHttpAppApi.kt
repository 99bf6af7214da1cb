/*
 * Fetches the app catalog and single track details over HTTP with OkHttp, running each blocking
 * call on the IO dispatcher. Each public call builds a URL under baseUrl and passes the request to
 * execute, then maps the buffered status, headers and body to a result by decoding JSON and
 * normalizing it against baseUrl. The catalog call can send a conditional ETag, and on 404 it
 * switches to the legacy content endpoint, whose body goes through LegacyCatalogAdapter.
 */
package com.peldenia.music.data.remote

import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

class OkHttpAppApi(
    private val baseUrl: HttpUrl,
    private val client: OkHttpClient = OkHttpClient(),
    private val json: Json = Json { ignoreUnknownKeys = true; explicitNulls = false },
) : AppApi {

    override suspend fun getCatalog(etag: String?): CatalogHttpResult = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(baseUrl.newBuilder().addPathSegments("api/app/v1/catalog").build())
        // A null or blank etag sends an unconditional request; abc is sent as "abc", while an
        // already quoted value is sent unchanged.
        if (!etag.isNullOrBlank()) builder.header("If-None-Match", quotedEtag(etag))
        execute(builder.get().build()) { response ->
            when (response.statusCode) {
                // A 200 without an ETag header yields an empty-string revision.
                200 -> CatalogHttpResult.Modified(
                    response.headers["ETag"]?.trim().orEmpty(),
                    json.decodeFromString<CatalogDto>(response.bodyBytes.decodeToString()).normalized(baseUrl),
                )
                304 -> CatalogHttpResult.NotModified
                // The v1 endpoint is missing: fall back to the legacy content endpoint.
                404 -> fetchLegacyCatalog()
                else -> throw IOException("Catalog request failed with HTTP ${response.statusCode}")
            }
        }
    }

    override suspend fun getTrack(id: Long): TrackDetailDto = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl.newBuilder().addPathSegments("api/app/v1/tracks/$id").build())
            .cacheControl(CacheControl.FORCE_NETWORK)
            .get()
            .build()
        execute(request) { response ->
            if (response.statusCode != 200) throw IOException("Track request for $id failed with HTTP ${response.statusCode}")
            json.decodeFromString<TrackDetailDto>(response.bodyBytes.decodeToString()).normalized(baseUrl)
        }
    }

    private fun fetchLegacyCatalog(): CatalogHttpResult {
        val adapter = LegacyCatalogAdapter(baseUrl, json)
        val request = Request.Builder()
            .url(baseUrl.newBuilder().addPathSegments("api/content").build())
            .cacheControl(CacheControl.FORCE_NETWORK)
            .get()
            .build()
        return execute(request) { response ->
            if (response.statusCode != 200) {
                throw IOException("Legacy catalog request failed with HTTP ${response.statusCode}")
            }
            val catalog = adapter.adapt(response.bodyBytes, response.headers)
            // The legacy endpoint gives no usable ETag here, so the adapted catalog's own revision
            // is stored in its place.
            CatalogHttpResult.Modified(catalog.catalogRevision, catalog)
        }
    }

    // Reads the whole body into memory and closes the response before returning. A missing body
    // becomes an empty array, and repeated header values are joined with commas. toMultimap
    // lowercases names, so the map looks them up in any case.
    private fun <T> execute(request: Request, block: (HttpResponse) -> T): T {
        return try {
            client.newCall(request).execute().use { response ->
                block(
                    HttpResponse(
                        response.body?.bytes() ?: ByteArray(0),
                        response.code,
                        response.headers.toMultimap()
                            .mapValues { (_, values) -> values.joinToString(",") }
                            .toSortedMap(String.CASE_INSENSITIVE_ORDER),
                    ),
                )
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown unwrapped so the coroutine is cancelled rather than
            // reporting a failure.
            throw error
        } catch (error: IOException) {
            throw error
        } catch (error: Exception) {
            // This also catches decoding errors thrown inside block, so callers see only
            // IOException for malformed bodies.
            throw IOException("HTTP request failed for ${request.url}", error)
        }
    }

    private fun quotedEtag(etag: String): String =
        if (etag.startsWith('"')) etag else "\"$etag\""
}
