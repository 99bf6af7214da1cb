/*
 * Checks that AppAnalyticsReporter delivers its events to the server and does not hold up its
 * caller. The first test runs the stub server and polls its "analytics: " log lines for the
 * app_open and music_play events. The second uses a MockWebServer that delays its reply, times the
 * record call and then reads back the exact request.
 */
package com.peldenia.music.analytics

import android.app.Application
import com.peldenia.music.StubServer
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppAnalyticsReporterTest {
    /**
     * Only the id, slug and album id matter to the assertions; they have to show up in the
     * music_play event.
     */
    private val track = Track(
        summary = TrackSummary(
            id = 101,
            slug = "morning-light",
            title = "Morning Light",
            albumId = 1,
            coverUrl = "",
            durationSeconds = 6,
            sortOrder = 1,
        ),
        albumTitle = "Morning Light",
        audioUrl = "",
        lyricsLrc = "",
        lyricsLanguage = "zh",
        lyricsTranslationLrc = "",
        categoryNames = emptyList(),
        mvVideoSlugs = emptyList(),
    )

    @Test
    fun appOpenAndMusicPlayReachTheServer() = StubServer().use { server ->
        val reporter = AppAnalyticsReporter(server.baseUrl.toHttpUrl(), "phone")
        reporter.recordAppOpen()
        reporter.recordMusicPlay(track)

        // Events reach the server asynchronously, so the log is polled for up to 10 seconds until
        // both lines appear.
        val deadline = System.currentTimeMillis() + 10_000
        fun events() = server.lines.filter { it.startsWith("analytics: ") }
        while (events().size < 2 && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val events = events()
        // The event lines are the failure message, so a mismatch prints what actually arrived.
        assertEquals(events.toString(), 2, events.size)
        assertTrue(events.any { it.contains("\"event\":\"app_open\"") && it.contains("\"deviceClass\":\"phone\"") })
        assertTrue(
            events.any {
                it.contains("\"event\":\"music_play\"") && it.contains("\"trackId\":101") &&
                    it.contains("\"trackSlug\":\"morning-light\"") && it.contains("\"albumId\":1")
            },
        )
    }

    @Test
    fun reportingDoesNotWaitForTheServer() = MockWebServer().use { server ->
        server.enqueue(MockResponse().setResponseCode(204).setHeadersDelay(3, TimeUnit.SECONDS))
        val reporter = AppAnalyticsReporter(server.url("/"), "tablet")

        val started = System.nanoTime()
        reporter.recordAppOpen()
        assertTrue(System.nanoTime() - started < TimeUnit.MILLISECONDS.toNanos(1_500))

        // Waits up to 5 seconds for the request; `!!` fails the test if none arrives.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("POST /api/app/v1/analytics", "${request.method} ${request.path}")
        // The body is compared as an exact string, so the field order, event first and then
        // deviceClass, is part of the expected format.
        assertEquals("{\"event\":\"app_open\",\"deviceClass\":\"tablet\"}", request.body.readUtf8())
    }
}
