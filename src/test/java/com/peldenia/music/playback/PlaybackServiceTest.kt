/*
 * Tests the app's playback path end to end under Robolectric: a StubServer shared by the whole
 * class serves the catalog and the media, the catalog is synced before each test, and
 * PlaybackService is created with its binder registered so PlaybackConnection's controller can
 * bind to it. Tests issue commands through the connection and then poll both the service's player
 * and connection.state with waitUntil, which advances the main looper while real background
 * threads run. The order in setUp matters: the server property and the sync come before the
 * service is created, and the binder is registered before the connection is made.
 */
package com.peldenia.music.playback

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.peldenia.music.MusicApplication
import com.peldenia.music.StubServer
import com.peldenia.music.model.Track
import java.time.Duration
import java.util.concurrent.Future
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Playback as the app joins it: PlaybackConnection -> MediaController -> PlaybackService. */
@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    companion object {
        /**
         * Started once in startServer and shared by every test, then closed in stopServer.
         */
        private lateinit var server: StubServer

        @BeforeClass @JvmStatic
        fun startServer() {
            server = StubServer()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    private lateinit var app: MusicApplication
    private lateinit var service: ServiceController<PlaybackService>
    private lateinit var connection: PlaybackConnection
    /**
     * Read fresh on each access; single() throws unless the service holds exactly one session.
     */
    private val player: Player get() = service.get().sessions.single().player
    private val catalog get() = app.playbackDependencies.catalog

    @Before
    fun setUp() {
        // Points the music.server property at the stub before the sync and the service are set up.
        System.setProperty("music.server", server.baseUrl)
        app = RuntimeEnvironment.getApplication() as MusicApplication
        // Blocks until the sync finishes, so catalog lookups in the tests find the stub's tracks.
        runBlocking { app.catalogRepository.sync(false) }
        // Robolectric binds a service only to a registered binder (see BUILD-NOTES).
        service = Robolectric.buildService(PlaybackService::class.java).create()
        // The binder the service returns for its session interface; registering it against the
        // component name lets bindService from the connection reach this service instance.
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
        connection = PlaybackConnection(app, app.analyticsReporter)
        // Once the connection's controller has joined, the service holds a session; player depends
        // on that.
        waitUntil("the controller") { service.get().sessions.isNotEmpty() }
    }

    @After
    fun tearDown() {
        // Closes the connection first and idles so its disconnect callbacks run before the service
        // is destroyed.
        connection.close()
        idle(50)
        service.destroy()
    }

    private fun idle(ms: Long) {
        // Advances the paused main looper's clock by ms and runs whatever becomes due; the short
        // real sleep gives background threads time to make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        Thread.sleep(5)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // A 90-second real-time limit; each poll advances the looper by 5 ms, so posted callbacks
        // keep running while the condition is checked.
        val deadline = System.currentTimeMillis() + 90_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            idle(5)
        }
    }

    /**
     * Polls isDone while idling the looper rather than blocking in get(), so the looper keeps
     * running while the future is still pending.
     */
    private fun <T> Future<T>.await(): T {
        waitUntil("future") { isDone }
        return get()
    }

    private fun track(id: Long): Track = runBlocking { catalog.trackForPlayback(id) }

    /**
     * Plays the track at [index] of its album's list. Repeat-one first (the first step of the
     * repeat cycle from the session's repeat-all), so the current item stays while the clock runs.
     */
    private fun playFromAlbum(albumId: Long, index: Int): List<Long> {
        connection.cycleRepeatMode()
        waitUntil("repeat one") { player.repeatMode == Player.REPEAT_MODE_ONE }
        val list = runBlocking { catalog.tracks(albumId) }
        // Passes the full Track for the chosen entry and the whole album's summaries as the queue.
        connection.playFromSummaries(track(list[index].id), list)
        // The state's queue is the controller's; the service's player takes the hydrated items later.
        waitUntil("the list as queue") {
            connection.state.value.queue.size == list.size && player.mediaItemCount == list.size && player.isPlaying
        }
        // Returns the ids in list order so callers can index them to match the chosen position.
        return list.map { it.id }
    }

    private fun waitForPosition(ms: Long) = waitUntil("position $ms") { player.currentPosition >= ms }

    /**
     * The current item's playback URI as text; with no current item, toString on null yields the
     * string "null".
     */
    private val Player.uri get() = currentMediaItem?.localConfiguration?.uri.toString()

    @Test
    fun playingATrackFromAListQueuesTheListAndPlaysItThroughTheEffects() {
        // Index 1 of album 1 is expected to be track 102.
        val ids = playFromAlbum(1, 1)
        assertEquals(102L, ids[1])

        val item = player.currentMediaItem!!
        assertEquals(track(102), MediaItemFactory.toTrackOrNull(item))
        assertEquals("${server.baseUrl}media/audio/track-102.wav", player.uri)
        // The service player's queue holds the album's ids in the same order.
        assertEquals(ids, List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId.toLong() })
        assertEquals(102L, connection.state.value.currentTrack?.id)
        assertEquals(ids, connection.state.value.queue.map { it.id })
        waitForPosition(1_000)
        // The state's position comes from polling, so it lags the player and is waited for on its
        // own.
        waitUntil("position polling") { connection.state.value.positionMs >= 1_000 }
        // The service's EnhancementAudioProcessor prepared itself for the WAV's PCM stream.
        assertEquals(22_050, app.audioEffectsStore.response.value?.sampleRate)
        // J8: the session title shows the lyric line at the position; J21: the cover is attached.
        waitForPosition(2_100)
        // Past 2.1 seconds, the session's title switches from the track name to a line from the
        // track's lyrics.
        waitUntil("session lyric") { player.currentMediaItem?.mediaMetadata?.title == "带走昨日的忧愁" }
        waitUntil("session artwork") { player.currentMediaItem?.mediaMetadata?.artworkData != null }
        assertTrue(server.awaitRequests("/media/covers/album-1.png", 1).isNotEmpty())
        // The stub's log must hold an analytics line with a music_play event for track 102.
        waitUntil("play event") { server.lines.any { "analytics:" in it && "\"music_play\"" in it && "\"trackId\":102" in it } }
    }

    @Test
    fun controlsReachThePlayerAndComeBackInState() {
        // Album 3 is started at its first track, so next and previous move between ids[0] and
        // ids[1].
        val ids = playFromAlbum(3, 0)
        val state = { connection.state.value }

        connection.next()
        waitUntil("next") { state().currentTrack?.id == ids[1] && player.isPlaying }
        connection.previous()
        waitUntil("previous") { state().currentTrack?.id == ids[0] && player.isPlaying }
        connection.seekTo(3_000)
        waitUntil("seek") { player.currentPosition >= 3_000 && state().positionMs >= 3_000 }
        connection.toggle()
        waitUntil("pause") { !player.playWhenReady && !state().isPlaying }
        connection.toggle()
        waitUntil("play") { player.isPlaying && state().isPlaying }
        connection.toggleShuffle()
        waitUntil("shuffle") { player.shuffleModeEnabled && state().shuffleEnabled }
        // playFromAlbum left repeat-one set; three cycles must give off, then all, then one, each
        // time waiting until the player's mode has changed and the state agrees with it.
        val modes = List(3) {
            val before = player.repeatMode
            connection.cycleRepeatMode()
            waitUntil("repeat") { player.repeatMode != before && state().repeatMode == player.repeatMode }
            player.repeatMode
        }
        assertEquals(listOf(Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE), modes)
    }

    @Test
    fun accompanimentSwitchSwapsTheSourceAtThePositionAndBack() {
        // Repeat is not cycled here; playback is paused straight after it starts.
        val list = runBlocking { catalog.tracks(1) }
        val state = { connection.state.value }
        // Paused at once, so the position stays where each switch captures it.
        connection.playFromSummaries(track(102), list)
        waitUntil("playing") { connection.state.value.isPlaying }
        connection.toggle()
        // Waits until the player is paused, holds the full queue and is READY, so the seek below
        // applies to a prepared item.
        waitUntil("paused queue") { !player.playWhenReady && player.mediaItemCount == list.size && player.playbackState == Player.STATE_READY }
        connection.seekTo(2_500)
        // Exact equality holds because nothing moves the position while paused.
        waitUntil("seek") { player.currentPosition == 2_500L && state().positionMs == 2_500L }

        connection.toggleAccompaniment()
        waitUntil("accompaniment") { player.uri.endsWith("track-102-accompaniment.wav") && player.playbackState == Player.STATE_READY }
        // The switch keeps both the position and the paused state.
        assertEquals(2_500L, player.currentPosition)
        assertFalse(player.playWhenReady)
        connection.seekTo(4_000)
        // Waits for the state to show the seek, the accompaniment as active, and the switch as
        // finished.
        waitUntil("seek in it") { state().positionMs == 4_000L && state().accompanimentActive && !state().sourceSwitching }

        connection.toggleAccompaniment()
        waitUntil("original") { player.uri.endsWith("track-102.wav") && player.playbackState == Player.STATE_READY }
        assertEquals(4_000L, player.currentPosition)
        // The URI changes, but the item keeps the original track's media id.
        assertEquals("102", player.currentMediaItem?.mediaId)
        waitUntil("state") { !state().accompanimentActive && !state().sourceSwitching }
        connection.toggle()
        waitUntil("playing") { player.isPlaying && state().isPlaying }
    }

    @Test
    fun accompanimentSwitchUnderRepeatOneKeepsPlayingTheSameTrack() {
        val ids = playFromAlbum(1, 1)
        // The switch captures the controller's position, which the state shows; under Robolectric
        // the service's player runs ahead of it.
        waitUntil("position") { connection.state.value.positionMs >= 1_000 }
        // Taken from the state because the switch uses the controller's position, which the state
        // reports.
        val position = connection.state.value.positionMs

        connection.toggleAccompaniment()
        waitUntil("accompaniment") { player.uri.endsWith("track-102-accompaniment.wav") && player.isPlaying }
        assertEquals("102", player.currentMediaItem?.mediaId)
        // Playback keeps running during the switch, so up to 4 seconds past the captured position
        // is accepted.
        assertTrue(player.currentPosition in position..position + 4_000)
        // The queue is unchanged by the swap.
        assertEquals(ids, List(player.mediaItemCount) { player.getMediaItemAt(it).mediaId.toLong() })
    }

    @Test
    fun aFailingAccompanimentFallsBackToTheOriginal() {
        val original = track(102)
        // A copy of track 102 whose accompaniment URL points at a path the stub does not serve.
        val broken = original.copy(summary = original.summary.copy(accompanimentUrl = "${server.baseUrl}missing.wav"))
        connection.playFromSummaries(broken, listOf(broken.summary))
        waitUntil("playing") { player.isPlaying }

        connection.toggleAccompaniment()
        // Waits until a notice is set and the switch attempt has ended.
        waitUntil("fallback") { connection.state.value.sourceNotice != null && !connection.state.value.sourceSwitching }
        assertEquals("伴奏暂时无法播放，已恢复原唱", connection.state.value.sourceNotice)
        assertFalse(connection.state.value.accompanimentActive)
        // Playback went back to the original source's URI.
        assertEquals("${server.baseUrl}media/audio/track-102.wav", player.uri)
        waitUntil("playing the original") { player.isPlaying }
    }

    @Test
    fun browseTreeListsAlbumsAndTracksAndABareLeafIdPlaysThroughTheCatalog() {
        val token = SessionToken(app, ComponentName(app, PlaybackService::class.java))
        // Building the browser is asynchronous; await keeps idling the looper until it connects.
        val browser = MediaBrowser.Builder(app, token).buildAsync().await()

        val root = browser.getLibraryRoot(null).await().value!!
        assertEquals(MediaItemFactory.ROOT_ID, root.mediaId)
        val albums = browser.getChildren(root.mediaId, 0, 10, null).await().value!!
        // Sorted because the test does not depend on the order of children.
        assertEquals(listOf("album:1", "album:2", "album:3"), albums.map { it.mediaId }.sorted())
        val album = albums.single { it.mediaId == "album:2" }
        assertEquals("Mountain Echoes", album.mediaMetadata.title)
        val leaves = browser.getChildren(album.mediaId, 0, 10, null).await().value!!
        assertEquals(setOf("104", "105"), leaves.map { it.mediaId }.toSet())
        assertTrue(leaves.all { it.mediaMetadata.isPlayable == true })
        assertEquals("Evening Bell", browser.getItem("105").await().value!!.mediaMetadata.title)
        // An unknown album id gives an empty list rather than an error.
        assertTrue(browser.getChildren("album:9", 0, 10, null).await().value!!.isEmpty())

        // The item carries only a bare id; the service has to supply the track from the catalog,
        // including its audio URL, before it can play.
        browser.setMediaItem(MediaItem.Builder().setMediaId("105").build())
        browser.prepare()
        browser.play()
        waitUntil("leaf playing") { player.isPlaying }
        assertEquals(track(105), MediaItemFactory.toTrackOrNull(player.currentMediaItem!!))
        assertEquals("${server.baseUrl}media/audio/track-105.wav", player.uri)
        // Releases the browser's connection to the service before tearDown.
        browser.release()
    }
}
