/*
 * Runs the whole app under Robolectric against a StubServer and drives the collection tab ("我的")
 * through Compose semantics. launchCollection sets the server address, creates PlaybackService by
 * hand and registers its binder so MainActivity's bind reaches it, then launches the activity,
 * opens the tab and returns the service's one session player. Tests then check the UI and that
 * player directly. waitFor moves the main looper's virtual clock on each time it polls. stop tears
 * down the activity, the service and the server after every test. The equalizer test also feeds a
 * synthetic tone straight through EnhancementAudioProcessor before and after a preset is chosen in
 * the UI.
 */
package com.peldenia.music.ui.collections

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.session.MediaLibraryService
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.peldenia.music.MusicApplication
import com.peldenia.music.StubServer
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.playback.AudioEffectsPreset
import com.peldenia.music.playback.AudioEffectsStore
import com.peldenia.music.playback.EnhancementAudioProcessor
import com.peldenia.music.playback.PlaybackService
import com.peldenia.music.ui.MainActivity
import java.nio.ByteBuffer
import java.time.Duration
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/** The phone's collection tab ("我的") in the running app, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp")
class ListeningCollectionsTest {
    /**
     * An empty rule, because the activity is launched inside each test by ActivityScenario, only
     * after the service has been bound.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Each test instance gets its own stub server, which stop closes.
     */
    private val server = StubServer()
    private val app get() = ApplicationProvider.getApplicationContext<MusicApplication>()

    /**
     * Nullable so that stop still works when a test fails before launchCollection has set these.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<PlaybackService>? = null

    @After
    fun stop() {
        // Media3 keeps sessions in a process-wide registry, so the service must end with its test.
        scenario?.close()
        // Ending the service here also clears its session, so the next test's `sessions.single()`
        // finds only its own.
        service?.destroy()
        server.close()
    }

    /** Moves the main looper's clock on while waiting, so the app's delayed work runs too. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Each poll advances the paused main looper by 50 ms of virtual time; the 30 s limit of
        // waitUntil is real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        condition()
    }

    /** Starts the app as a phone does, its player service bound the way Media3 needs; returns that player. */
    private fun launchCollection(): Player {
        // Set before the activity starts, so the app talks to this test's stub server.
        System.setProperty("music.server", server.baseUrl)
        // Inside `also`, `service` is still the field, because the local val is not yet declared,
        // so the field is set before any later step can fail and stop can still destroy the
        // service.
        val service = Robolectric.buildService(PlaybackService::class.java).create().also { service = it }.get()
        // Any bindService call for this component then receives this service's binder instead of
        // starting a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, PlaybackService::class.java),
            service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)),
        )
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The tab label appears only after the first screen has composed, so the click waits for
        // it.
        waitFor { compose.onAllNodesWithText("我的").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("我的").performClick()
        // single() fails the test if the service holds no session or more than one.
        return service.sessions.single().player
    }

    @Test
    fun favouritesAreListedPlayedWithRepeatAllAndUnfavouritedAfterAsking() {
        // Favourites are set before launch so the tab lists them on its first composition; this
        // toggle on an id not yet favoured adds it.
        app.favoriteManager.toggle(102)
        app.favoriteManager.toggle(104)
        val player = launchCollection()
        // Matches every unfavourite button, whose description is "取消收藏《title》".
        val unfavourite = hasContentDescription("取消收藏《", substring = true)
        waitFor { compose.onAllNodes(unfavourite).fetchSemanticsNodes().size == 2 }
        // Maps titles to the stub catalog's ids, which are the player's media ids as strings.
        val ids = mapOf("River Song" to "102", "Mountain Echo" to "104")
        val listed = compose.onAllNodes(unfavourite).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.ContentDescription].single().removePrefix("取消收藏《").removeSuffix("》") }
        assertEquals(ids.keys, listed.toSet())

        compose.onNodeWithText("播放全部").performClick()
        // The rest of the queue follows the first track.
        waitFor {
            // "播放全部" must queue both favourites, start at the first row and repeat all.
            player.currentMediaItem?.mediaId == ids[listed[0]] && player.repeatMode == Player.REPEAT_MODE_ALL &&
                player.mediaItemCount == 2
        }
        // Tapping a row plays the favourites from that track.
        // The player bar may show the same title: the list's row comes first.
        compose.onAllNodesWithText(listed[1]).onFirst().performClick()
        // A row tap restarts the same two-item queue from the tapped track.
        waitFor { player.currentMediaItem?.mediaId == ids[listed[1]] && player.mediaItemCount == 2 }

        compose.onNodeWithContentDescription("取消收藏《River Song》").performClick()
        // Tapping the button only opens the confirmation dialog, which says local files are kept.
        compose.onNodeWithText("只从收藏中移除，已下载的本地文件会保留。").assertExists()
        assertEquals("nothing is removed before the confirm", setOf(102L, 104L), app.favoriteManager.trackIds.value)
        compose.onNodeWithText("取消收藏").performClick()
        // Only the confirm button removes 102, leaving {104}.
        waitFor { app.favoriteManager.trackIds.value == setOf(104L) }
        compose.onNodeWithContentDescription("取消收藏《River Song》").assertDoesNotExist()
        compose.onNodeWithContentDescription("取消收藏《Mountain Echo》").assertExists()
    }

    @Test
    fun downloadedTrackShowsAsReadyAndDeletingAsksThenRemovesItsFile() {
        launchCollection()
        val downloads = app.songDownloadManager
        // withTrackSnapshot suspends, hence runBlocking; single() fails if id 103 is missing or
        // appears twice.
        val summary = runBlocking { app.catalogRepository.withTrackSnapshot { tracks -> tracks.single { it.id == 103L } } }
        // The lambda gives the downloader the full track for an id; `!!` fails the test if the
        // repository has none.
        downloads.download(summary) { id -> app.catalogRepository.trackForDownload(id)!! }
        waitFor { downloads.status(103) == SongDownloadStatus.Downloaded }
        val folder = app.filesDir.resolve("downloaded-songs")
        // listFiles returns null when the folder is absent, so orEmpty turns that into a failure
        // of single(); exactly one file must exist.
        val file = folder.listFiles().orEmpty().single { it.isFile }

        compose.onNodeWithText("离线管理").performClick()
        // Row tags carry the track id; a ready row reads "可离线播放 · " followed by the album title.
        compose.onNodeWithTag("offline-track-103").assert(hasText("可离线播放 · Morning Light"))
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("删除 1 个本地文件？").assertExists()
        assertTrue("the file stays until the confirm", file.exists())
        compose.onNodeWithText("删除本地文件").performClick()
        // Status and file are checked together, since either alone could change first.
        waitFor { downloads.status(103) == SongDownloadStatus.NotDownloaded && !file.exists() }
        compose.onNodeWithTag("offline-track-103").assertDoesNotExist()
    }

    /** Half a second of a 60 Hz tone, 16-bit mono at 44.1 kHz, and what a processor over [store] makes of it. */
    private fun processTone(store: AudioEffectsStore): Pair<ShortArray, ShortArray> {
        // 22_050 samples is 0.5 s at 44.1 kHz; sample i is 8000·sin(2π·60·i/44100), so i = 0 gives
        // 0 and i ≈ 184 (a quarter of the 735-sample period) gives about 8000, well inside the
        // 16-bit range.
        val input = ShortArray(22_050) { (8_000 * sin(2 * PI * 60 * it / 44_100.0)).toInt().toShort() }
        // A scope with its own Job gives the processor somewhere to run coroutines; the finally
        // block cancels it whatever happens.
        val scope = CoroutineScope(Job())
        try {
            val processor = EnhancementAudioProcessor(store, scope)
            processor.configure(AudioProcessor.AudioFormat(44_100, 1, C.ENCODING_PCM_16BIT))
            // flush after configure makes the new format active before any input is queued.
            processor.flush(AudioProcessor.StreamMetadata.DEFAULT)
            // Two bytes per 16-bit sample, in native order so the short view below writes samples
            // the way the processor reads them.
            val buffer = ByteBuffer.allocateDirect(input.size * 2).order(ByteOrder.nativeOrder())
            // The short view shares memory with the byte buffer without moving its position, so
            // the buffer still covers every byte when queued.
            buffer.asShortBuffer().put(input)
            processor.queueInput(buffer)
            // Reads whatever output the processor has for this one input, without calling
            // queueEndOfStream.
            val output = processor.output.asShortBuffer()
            return input to ShortArray(output.remaining()).also { output.get(it) }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun presetChosenInTheEqualizerIsStoredAndShapesTheProcessorOutput() {
        // Before any UI change the app's store is at its defaults, so the processor must copy the
        // input unchanged.
        val (before, passedThrough) = processTone(app.audioEffectsStore)
        assertArrayEquals("effects start switched off", before, passedThrough)
        launchCollection()
        // On a 360x800 dp screen the equalizer entry is below the fold, so the list is scrolled to
        // it first.
        compose.onNodeWithTag("listening-collections").performScrollToNode(hasContentDescription("均衡器"))
        compose.onNodeWithContentDescription("均衡器").performClick()
        compose.onNodeWithText("启用音效").performClick()
        compose.onNodeWithText(AudioEffectsPreset.Bass.label).performClick()
        compose.onNodeWithText("完成").performClick()
        compose.waitForIdle()

        // A fresh store reads what was saved.
        val saved = AudioEffectsStore(app).settings.value
        assertTrue(saved.enabled)
        assertEquals(AudioEffectsPreset.Bass, saved.preset)
        val (input, output) = processTone(app.audioEffectsStore)
        assertEquals(input.size, output.size)
        // Subtracting two Shorts gives an Int, so the difference cannot overflow; this is the
        // largest per-sample change.
        val largestChange = input.indices.maxOf { abs(output[it] - input[it]) }
        // 500 is about 6% of the tone's 8000 amplitude.
        assertTrue("the bass preset changes the tone ($largestChange)", largestChange > 500)
    }
}
