/*
 * Launches MainActivity against a StubServer with PlaybackService bound by hand, waits until the
 * initial track 107 is loaded, and opens the full player from the phone's bar before every test. A
 * separate MediaController on the service's session lets the tests read and check the player while
 * they act only through test-tagged nodes. Animations are off, and the main looper only runs work
 * already due unless a test advances its clock, so tap and waitFor call idle() without moving time
 * on. close releases the controller, then closes the activity, destroys the service and closes the
 * server.
 */
package com.peldenia.music.ui.player

import android.animation.ValueAnimator
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.core.view.drawToBitmap
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peldenia.music.StubServer
import com.peldenia.music.playback.MediaItemFactory
import com.peldenia.music.playback.PlaybackService
import com.peldenia.music.ui.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/**
 * The app as launched against the stub server: the initial track (107 Lantern Walk, the first
 * latest track) is loaded, the phone's bar opens the player, and a second controller reads the
 * service's player. Animations are off and the main looper's clock only moves when a test moves
 * it, so playback stays where the test put it.
 */
@RunWith(RobolectricTestRunner::class)
class NowPlayingScreenTest {
    /**
     * Empty, because the activity is launched in openPlayer after the service has been bound.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val service = Robolectric.buildService(PlaybackService::class.java)
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var player: MediaController

    @Before
    fun openPlayer() {
        System.setProperty("music.server", server.baseUrl)
        // A scale of zero makes animators finish at once, so sheets and the player open without
        // time passing.
        ValueAnimator.setDurationScale(0f)
        val component = ComponentName(app, PlaybackService::class.java)
        // Bind calls for this component then receive the binder of the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
            component,
            service.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )
        scenario = ActivityScenario.launch(MainActivity::class.java)
        val controller = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        waitFor { controller.isDone }
        player = controller.get()
        // The bar is tapped only once the player has loaded 107 and the bar is on screen.
        waitFor { player.currentMediaItem?.mediaId == "107" && exists(hasTestTag("now-playing-bar")) }
        compose.onNodeWithTag("now-playing-bar").tap()
        waitFor { exists(hasText("Lantern Walk") and hasAnyAncestor(hasTestTag("player-track-identity"))) }
    }

    @After
    fun close() {
        player.release()
        scenario.close()
        service.destroy()
        server.close()
    }

    private fun exists(matcher: SemanticsMatcher) =
        compose.onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(60_000) {
        // idle() runs only work already due; time moves on only where a test calls idleFor.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Starts playback; the rest of the queue joins the player 350 ms (of the paused clock) later. */
    private fun playUntilQueued() {
        compose.onNodeWithTag("toggle-playback").tap()
        waitFor { player.isPlaying && exists(hasContentDescription("暂停播放")) }
        // 400 ms of virtual time is more than the 350 ms delay before the rest of the queue joins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        waitFor { player.mediaItemCount == 8 }
    }

    /**
     * `!!` fails the test for an item that MediaItemFactory cannot turn back into a track.
     */
    private fun MediaItem.trackTitle() = MediaItemFactory.toTrackOrNull(this)!!.title

    private fun SemanticsNodeInteraction.tap() {
        performClick()
        // Runs the work the click posted, so state changes show without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Sheets fill in and redraw as the player's state arrives, so this taps once the node is there to take it. */
    private fun tapWhenShown(matcher: SemanticsMatcher) = waitFor {
        // The node can be replaced between the check and the click; runCatching turns that failure
        // into false so waitFor tries again.
        exists(matcher) && runCatching { compose.onAllNodes(matcher, useUnmergedTree = true).onFirst().performClick() }.isSuccess
    }

    @Test
    fun controlsPlayPauseNextAndRepeat() {
        playUntilQueued()
        compose.onNodeWithTag("toggle-playback").tap()
        waitFor { !player.playWhenReady && exists(hasContentDescription("继续播放")) }

        // The clock may have run the 6 s track to its end, onto the queue's last entry: next wraps.
        val next = player.getMediaItemAt(player.nextMediaItemIndex).mediaId
        compose.onNodeWithTag("next-track").tap()
        waitFor { player.currentMediaItem?.mediaId == next }

        val cycle = listOf(Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE)
        repeat(cycle.size) {
            // Each tap moves one step through OFF → ALL → ONE → OFF; three taps return to the mode
            // the test began with.
            val expected = cycle[(cycle.indexOf(player.repeatMode) + 1) % cycle.size]
            compose.onNodeWithTag("cycle-repeat").tap()
            waitFor { player.repeatMode == expected }
        }
    }

    @Test
    fun queueSheetListsTheQueueAndPlaysATappedEntry() {
        playUntilQueued()
        compose.onNodeWithTag("open-queue").tap()
        val inSheet = hasAnyAncestor(hasTestTag("queue-sheet"))
        // The first four queue entries other than the current one must all appear in the sheet.
        val others = (0 until 4).filter { it != player.currentMediaItemIndex }.map { player.getMediaItemAt(it) }
        waitFor { others.all { item -> exists(hasText(item.trackTitle()) and inSheet) } }
        tapWhenShown(hasText(others[0].trackTitle()) and inSheet)
        // Tapping an entry both switches to it and keeps playing.
        waitFor { player.currentMediaItem?.mediaId == others[0].mediaId && player.isPlaying }
        waitFor { !exists(hasTestTag("queue-sheet")) }
    }

    @Test
    fun relatedSheetPlaysAnotherVersionAndOpensTheVideo() {
        playUntilQueued()
        compose.onNodeWithTag("open-queue").tap()
        // Track 101's row: its title and its album are both "Morning Light", and it has OT versions.
        val morningLight = hasText("Morning Light", substring = false) and hasAnySibling(hasText("OT"))
        tapWhenShown(morningLight and hasAnyAncestor(hasTestTag("queue-sheet")))
        waitFor { player.currentMediaItem?.mediaId == "101" }
        val inSheet = hasAnyAncestor(hasTestTag("related-content-sheet"))
        tapWhenShown(hasTestTag("open-related-content"))
        tapWhenShown(hasText("Morning Light (Acoustic)") and inSheet)
        // Choosing the acoustic version from the related sheet plays track 106.
        waitFor { player.currentMediaItem?.mediaId == "106" }
        tapWhenShown(hasTestTag("open-related-content"))
        tapWhenShown(hasText("Morning Light (Music Video)") and inSheet)
        waitFor { exists(hasTestTag("video-screen")) }
    }

    @Test
    fun skinsChangeTheStage() {
        // The player opens on the Obsidian stage.
        assertTrue(exists(hasTestTag("player-stage-Obsidian")))
        compose.onNodeWithTag("open-player-skins").tap()
        compose.onNodeWithTag("player-skin-Adaptive").tap()
        // The Adaptive skin replaces the stage and adds the sound ring.
        waitFor { exists(hasTestTag("player-stage-Adaptive")) && exists(hasTestTag("sound-ring")) }
        assertTrue(!exists(hasTestTag("player-stage-Obsidian")))
    }

    /**
     * Native graphics mode lets drawToBitmap produce real pixels to sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun shareLinkStartsAChooser() {
        // The share icon, above its label, takes the utility's light content color on the dark player.
        val utility = compose.onNodeWithTag("share-track").fetchSemanticsNode().boundsInWindow
        lateinit var screen: Bitmap
        scenario.onActivity { screen = it.window.decorView.drawToBitmap() }
        // Only the top half of the share utility, where the icon sits above its label, is sampled.
        val (width, height) = utility.width.toInt() to (utility.height / 2).toInt()
        val iconArea = IntArray(width * height)
        // The stride equals the width, so the area's rows are packed one after another in
        // iconArea.
        screen.getPixels(iconArea, 0, width, utility.left.toInt(), utility.top.toInt(), width, height)
        // At least one pixel must have red and blue both above 0x90 (144), which the dark
        // background does not reach.
        assertTrue(iconArea.any { Color.red(it) > 0x90 && Color.blue(it) > 0x90 })
        compose.onNodeWithTag("share-track").tap()
        compose.onNodeWithTag("share-link").tap()
        // The shadow application records started activities; the chooser is the next one.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared text must carry a link under the share domain.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("https://share.example/"))
    }
}
