/*
 * Runs MainActivity against a StubServer through createAndroidComposeRule, wrapped by an outer
 * rule that sets the server address and registers PlaybackService's binder before the activity
 * launches, and ends the service and server after it closes. Tests move through discover, album
 * detail, the player, search and video screens, finding nodes by test tags and text. A separate
 * MediaController built on the service's session token checks what the player holds. waitFor
 * advances the main looper's virtual clock while polling, and rowTitles reads the first text of
 * each clickable node inside a tagged container.
 */
package com.peldenia.music.ui.library

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ApplicationProvider
import com.peldenia.music.MusicApplication
import com.peldenia.music.StubServer
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.playback.PlaybackService
import com.peldenia.music.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The phone library through MainActivity against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LibraryScreenTest {
    private val server = StubServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Only the controller is built here; the outer rule's before() creates the service.
     */
    private val service = Robolectric.buildService(PlaybackService::class.java)

    // The server address is read when the app first needs it, and the player service must be
    // bindable before MainActivity connects to it.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // As the outer link of the chain, this runs before the compose rule launches the activity.
        override fun before() {
            System.setProperty("music.server", server.baseUrl)
            shadowOf(app).setComponentNameAndServiceForBindService(
                ComponentName(app, PlaybackService::class.java),
                service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
            )
        }

        // Runs after the compose rule has closed the activity, so the service and server outlive
        // every screen.
        override fun after() {
            service.destroy()
            server.close()
        }
    }).around(compose)

    // The main looper's clock moves on while waiting, so the app's delays run out; generous, as the
    // first sync and Media3 run on real threads of a shared machine.
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(60_000) {
        // 50 ms of virtual time per poll lets the app's delayed work run while the 60 s real-time
        // limit counts down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /**
     * fetchSemanticsNodes does not assert, so a missing node gives false rather than a failure.
     */
    private fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /**
     * Matches clickable nodes under the tagged container and keeps the first text line of each;
     * nodes without text, such as icon buttons, are dropped.
     */
    private fun rowTitles(tag: String) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasTestTag(tag)))
        .fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text }

    /** Opens the album that the discover page features (Lanterns: 106, 107, 108). */
    private fun openFeaturedAlbum() {
        // The "查看专辑" button sits further down the discover list, so it is scrolled into view
        // before the click.
        compose.onNodeWithTag("ahm-discover").performScrollToNode(hasText("查看专辑"))
        compose.onNodeWithText("查看专辑").performClick()
        waitFor { exists(hasTestTag("album-detail")) }
    }

    @Test
    fun discoverShowsTheCatalogAndAnAlbumPlaysInWebsiteOrderAsTheQueue() {
        waitFor { exists(hasText("今日聆听")) }
        // The latest tracks the settings name come first, in their order.
        val catalogTitles = setOf("Morning Light", "River Song", "Quiet Harbor", "Mountain Echo", "Evening Bell",
            "Morning Light (Acoustic)", "Lantern Walk", "Snowfall")
        // Filtering to catalog titles drops other clickable labels, so only the first three track
        // rows are compared.
        assertEquals(
            listOf("Lantern Walk", "Morning Light (Acoustic)", "Mountain Echo"),
            rowTitles("ahm-discover").filter { it in catalogTitles }.take(3),
        )
        compose.onNodeWithTag("ahm-discover").performScrollToNode(hasText("Ana Rivera"))
        // Both release dates must be on screen and clickable.
        listOf("2025.02.14", "2024.09.01").forEach { date -> assertTrue(exists(hasText(date) and hasClickAction())) }

        openFeaturedAlbum()
        val albumTitles = listOf("Morning Light (Acoustic)", "Lantern Walk", "Snowfall")
        // The rows on screen begin the website order; the queue below holds all of it.
        val shown = rowTitles("album-detail").filter { it in albumTitles }
        assertTrue(shown.size >= 2)
        // The visible rows must be a prefix of the album order; for example, two rows shown must
        // be "Morning Light (Acoustic)" and then "Lantern Walk".
        assertEquals(albumTitles.take(shown.size), shown)
        compose.onNode(hasText("Morning Light (Acoustic)") and hasAnyAncestor(hasTestTag("album-detail"))).performClick()

        // A second controller on the same session reads the service's player without going through
        // the UI.
        val controller = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java)))
            .buildAsync()
        // The queue fills in once the tapped track plays.
        waitFor { controller.isDone && controller.get().run { currentMediaItem?.mediaId == "106" && mediaItemCount == 3 } }
        val player = controller.get()
        assertEquals(listOf("106", "107", "108"), (0 until player.mediaItemCount).map { player.getMediaItemAt(it).mediaId })
        // Releases the controller so its session connection ends before the test goes on.
        MediaController.releaseFuture(controller)

        compose.onNodeWithContentDescription("返回专辑列表").performClick()
        waitFor { exists(hasTestTag("ahm-discover")) && !exists(hasTestTag("album-detail")) }
    }

    @Test
    fun backClosesTheSheetThenThePlayerBeforeTheAlbumAndATabClosesTheAlbum() {
        waitFor { exists(hasText("今日聆听")) && exists(hasTestTag("now-playing-bar")) }
        openFeaturedAlbum()
        compose.onNodeWithTag("now-playing-bar").performClick()
        waitFor { exists(hasTestTag("open-queue")) }
        compose.onNodeWithTag("open-queue").performClick()
        waitFor { exists(hasTestTag("queue-sheet")) }

        // The dispatcher must be called on the UI thread.
        val back = { compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() } }
        back()
        waitFor { !exists(hasTestTag("queue-sheet")) }
        assertTrue(exists(hasTestTag("now-playing")))
        back()
        waitFor { !exists(hasTestTag("now-playing")) }
        // The second back closes only the player, leaving the album open beneath it.
        assertTrue(exists(hasTestTag("album-detail")))

        compose.onNodeWithText("影像").performClick()
        // Switching to the "影像" tab closes the album and shows the video list.
        waitFor { exists(hasText("影像作品")) && !exists(hasTestTag("album-detail")) }
    }

    @Test
    fun downloadingAnAlbumKeepsItsSnackbarWhileItsSongsComplete() {
        waitFor { exists(hasText("今日聆听")) }
        openFeaturedAlbum()
        waitFor { exists(hasTestTag("download-album")) }
        compose.onNodeWithTag("download-album").performClick()
        // The snackbar counts the album's three songs.
        val queued = hasText("已加入下载队列，共 3 首")
        waitFor { exists(queued) }

        // Each song's completion is not announced, so the album's snackbar stays its time; waiting
        // without moving the main looper's clock keeps that time from running.
        val downloads = (app as MusicApplication).songDownloadManager
        val deadline = System.currentTimeMillis() + 60_000
        while (listOf(106L, 107L, 108L).any { downloads.status(it) != SongDownloadStatus.Downloaded }) {
            // check throws IllegalStateException with this message once 60 s of real time have
            // passed.
            check(System.currentTimeMillis() < deadline) { "timed out waiting for the album's songs" }
            Thread.sleep(20)
        }
        // idle() runs only the work already due, without moving the clock, so the snackbar's
        // timeout still has not run.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(exists(queued))
    }

    @Test
    fun searchFindsASongAndARelationFilterNarrowsTheResults() {
        waitFor { exists(hasText("今日聆听")) }
        compose.onNodeWithText("专辑").performClick()
        compose.onNodeWithText("搜索").performClick()
        compose.onNodeWithTag("catalog-search-field").performTextInput("river")
        compose.onNodeWithText("歌曲").performClick()
        // With the "歌曲" filter, "river" must match only River Song.
        waitFor { rowTitles("catalog-results") == listOf("River Song") }

        compose.onNodeWithText("清除").performClick()
        // Clearing the query must bring back more than one result.
        waitFor { rowTitles("catalog-results").size > 1 }
        compose.onNodeWithText("筛选").performClick()
        compose.onNodeWithText("含 MV").performClick()
        compose.onNodeWithText("显示结果").performClick()
        waitFor { !exists(hasText("显示结果")) }
        // The header shows the count together with the active filter.
        compose.onNodeWithText("3 个结果 · 含 MV").assertExists()
        assertEquals(
            setOf("Morning Light", "Morning Light (Acoustic)", "Lantern Walk"),
            rowTitles("catalog-results").toSet(),
        )
    }

    @Test
    fun aVideoShowsItsDetailsHandsItsUrlToThePlayerAndGoesBack() {
        waitFor { exists(hasText("今日聆听")) }
        compose.onNodeWithText("影像").performClick()
        compose.onNodeWithText("Lantern Walk (Live)").performClick()

        waitFor { exists(hasTestTag("video-screen")) }
        val onVideoScreen = hasAnyAncestor(hasTestTag("video-screen"))
        compose.onNode(onVideoScreen and hasText("Lantern Walk (Live)")).assertExists()
        compose.onNode(onVideoScreen and hasText("recorded with two microphones", substring = true)).assertExists()
        // A request for the video file at the stub server shows the player received its URL.
        waitFor { server.requests("/media/video/lantern-walk-live.mp4").isNotEmpty() }

        compose.onNodeWithContentDescription("返回影像列表").performClick()
        // The back button returns to the video list and closes the detail screen.
        waitFor { !exists(hasTestTag("video-screen")) && exists(hasText("影像作品")) }
    }
}
