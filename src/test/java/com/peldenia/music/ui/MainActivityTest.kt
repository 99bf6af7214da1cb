/*
 * UI tests that launch MainActivity under Robolectric and query the Compose tree. The app talks to
 * a MockWebServer whose Proxy dispatcher forwards each request to a StubServer, which lets a test
 * fake an outage with 503 replies or hold back the catalog reply until a latch is released. setUp
 * starts the server, points music.server at it and registers PlaybackService's binder. tearDown
 * destroys the service, releases the latch and shuts both servers down. waitFor idles the main
 * looper on each poll so that posted work and recomposition move forward.
 */
package com.peldenia.music.ui

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaLibraryService
import androidx.test.core.app.ActivityScenario
import com.peldenia.music.MusicApplication
import com.peldenia.music.StubServer
import com.peldenia.music.playback.PlaybackService
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J1 from MainActivity: the launch screen during the first sync, then the catalog; the phone and
 * tablet layouts; and the cached library with its retry when the server is down (J2's screen side).
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * JUnit builds a new instance for each test, so each test gets its own stub, proxy, server and
     * service controller.
     */
    private val stub = StubServer()
    private val proxy = Proxy(stub.baseUrl)
    private val server = MockWebServer().apply { dispatcher = proxy }
    /**
     * The service is only created in setUp, where its binder is registered.
     */
    private val service = Robolectric.buildService(PlaybackService::class.java)

    @Before
    fun setUp() {
        server.start()
        System.setProperty("music.server", server.url("/").toString())
        // MediaController binds PlaybackService; Robolectric needs the service's binder registered.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, PlaybackService::class.java),
            service.create().get().onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
        )
    }

    @After
    fun tearDown() {
        // Media3 keeps session ids process-wide, so the next test's service needs this one gone.
        service.destroy()
        // Releases any dispatch thread still waiting on the latch, so server shutdown does not
        // wait for it.
        proxy.release.countDown()
        server.shutdown()
        stub.close()
    }

    // Generous: the first sync and Media3's binding run on real threads of a shared machine.
    private fun waitFor(timeoutMillis: Long = 60_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMillis) {
            // Runs the paused main looper's pending tasks before each check of the condition.
            shadowOf(Looper.getMainLooper()).idle()
            condition()
        }

    private fun shows(text: String) =
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun showsTag(tag: String) =
        compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    /**
     * Counts catalog requests that reached the stub; 503 replies from a down proxy are never
     * forwarded, so they are not counted.
     */
    private fun catalogRequests() = stub.requests("/api/app/v1/catalog").size

    @Test
    fun launchScreenDuringFirstSyncThenCatalogAtPhoneWidth() {
        // The first catalog request blocks in the dispatcher until the latch is released or 30
        // seconds pass.
        proxy.holdCatalog = true
        ActivityScenario.launch(MainActivity::class.java).use {
            // While the catalog is held, the first-load launch screen text is shown.
            waitFor { shows("首次载入音乐资料") }
            proxy.release.countDown()
            waitFor { shows("Mountain Echoes") }
            assertTrue(shows("Lanterns"))
            // At the default width, no tablet navigation rail is shown.
            assertTrue(!showsTag("tablet-navigation-rail"))
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun tabletRailSwitchesScreensAndAlbumTrackPlays() {
        val rail = hasTestTag("tablet-navigation-rail")
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { showsTag("tablet-discover-screen") && shows("Mountain Echoes") }
            // Each entry is a rail label, the test tag of the screen it opens and text expected on
            // that screen; clicks are limited to the rail so labels elsewhere are not matched.
            listOf(
                Triple("专辑", "tablet-album-screen", "3 张作品"),
                Triple("影像", "tablet-video-library", "2 部影像作品"),
                Triple("我的", "tablet-collection-screen", "我的收藏 · 0"),
                Triple("发现", "tablet-discover-screen", "今日聆听"),
            ).forEach { (label, tag, text) ->
                compose.onNode(hasText(label) and hasAnyAncestor(rail)).performClick()
                waitFor { showsTag(tag) && shows(text) }
            }
            // J5 from the screen: a track row of the opened album plays through PlaybackService.
            compose.onNode(hasText("专辑") and hasAnyAncestor(rail)).performClick()
            // Opens the album by its clickable description, then taps a track; the stub receiving
            // a request for track-108's audio shows that playback started.
            compose.onNode(hasContentDescription("Lanterns") and hasClickAction()).performClick()
            compose.onNode(hasText("Snowfall") and hasClickAction()).performClick()
            waitFor { stub.requests("/media/audio/track-108.wav").isNotEmpty() }
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun tabletFavouriteRowNamesItsAlbum() {
        (RuntimeEnvironment.getApplication() as MusicApplication).favoriteManager.toggle(102)
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { shows("Mountain Echoes") }
            compose.onNode(hasText("我的") and hasAnyAncestor(hasTestTag("tablet-navigation-rail"))).performClick()
            waitFor { shows("我的收藏 · 1") }
            compose.onNode(hasText("River Song") and hasAnyAncestor(hasTestTag("tablet-collection-screen")))
                .assert(hasText("Morning Light"))
        }
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp")
    fun cachedLibraryWhenServerDownThenRetrySyncsAgain() {
        // The first launch syncs and stores the library, which the next launch shows offline.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { shows("Mountain Echoes") }
        }
        // From here on, every request gets a 503 until the proxy is brought back up.
        proxy.up = false
        ActivityScenario.launch(MainActivity::class.java).use {
            waitFor { shows("已显示本地音乐") }
            assertTrue(shows("Mountain Echoes"))
            val before = catalogRequests()
            proxy.up = true
            // Tapping the offline banner starts a retry.
            compose.onNodeWithText("已显示本地音乐", substring = true).performClick()
            waitFor { catalogRequests() > before && !shows("已显示本地音乐") }
            // The retry made exactly one more catalog request.
            assertEquals(before + 1, catalogRequests())
        }
    }

    /** Forwards to the stub server; answers 503 while down and can hold the first catalog reply. */
    private class Proxy(private val target: String) : Dispatcher() {
        /**
         * Volatile because the test thread writes these flags and MockWebServer's dispatch threads
         * read them.
         */
        @Volatile var up = true
        @Volatile var holdCatalog = false
        /**
         * The count is one, so after the first countDown no request is ever held again.
         */
        val release = CountDownLatch(1)
        private val client = OkHttpClient()

        override fun dispatch(request: RecordedRequest): MockResponse {
            val path = request.path.orEmpty()
            // Waits at most 30 seconds and then continues whether or not the latch was released.
            if (holdCatalog && path.startsWith("/api/app/v1/catalog")) release.await(30, TimeUnit.SECONDS)
            // Checked after the hold, so a held request that is released while the proxy is down
            // still gets a 503.
            if (!up) return MockResponse().setResponseCode(503)
            // An empty body becomes null, because OkHttp rejects a request body on GET.
            val body = request.body.readByteArray().takeIf { it.isNotEmpty() }?.toRequestBody()
            // The path starts with "/" and the target ends with one, so one slash is dropped.
            val forwarded = Request.Builder()
                .url(target + path.removePrefix("/"))
                .headers(request.headers)
                .method(request.method.orEmpty(), body)
                .build()
            // Copies the stub's code, headers and body into the mocked reply; use closes the
            // upstream response.
            return client.newCall(forwarded).execute().use { response ->
                MockResponse()
                    .setResponseCode(response.code)
                    .setHeaders(response.headers)
                    .setBody(Buffer().write(response.body!!.bytes()))
            }
        }
    }
}
