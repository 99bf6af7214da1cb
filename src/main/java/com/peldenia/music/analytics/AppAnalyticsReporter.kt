/*
 * Sends fire-and-forget analytics events to the server. Each public record method builds a small
 * JSON object that names the event. `report` adds the device class, wraps the result in a JSON
 * POST to the analytics path under `baseUrl`, and launches the blocking call on a shared IO scope.
 * Nothing is returned or retried, and any exception from the call is swallowed.
 */
package com.peldenia.music.analytics

import com.peldenia.music.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Posts app events to the server's analytics endpoint. Each report runs on the IO dispatcher, so
 * callers on the main thread never wait, and a failed report is dropped without disturbing the app.
 */
class AppAnalyticsReporter(
    private val baseUrl: HttpUrl,
    private val deviceClass: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    /**
     * `SupervisorJob` keeps one failed launch from cancelling the scope, so later reports still
     * run. Nothing in this class cancels the scope, so a report in flight outlives the caller that
     * started it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun recordAppOpen() {
        report(buildJsonObject { put("event", "app_open") })
    }

    fun recordMusicPlay(track: Track) {
        report(
            buildJsonObject {
                put("event", "music_play")
                put("trackId", track.id)
                put("trackSlug", track.summary.slug)
                put("albumId", track.summary.albumId)
            },
        )
    }

    private fun report(event: JsonObject) {
        // `Map` plus a pair replaces any existing key, so `deviceClass` always overrides an event
        // field of the same name. For example, `{event: app_open}` becomes `{event: app_open,
        // deviceClass: …}`.
        val body = JsonObject(event + ("deviceClass" to JsonPrimitive(deviceClass)))
        val request = Request.Builder()
            .url(baseUrl.newBuilder().addPathSegments("api/app/v1/analytics").build())
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        scope.launch {
            // `execute()` blocks an IO thread until the response arrives. `close()` frees the
            // response. `runCatching` drops any thrown exception, so a failed report ends
            // silently.
            runCatching { client.newCall(request).execute().close() }
        }
    }
}
