/*
 * Tests SongDownloadManager under Robolectric against a local HTTP server, covering resuming from
 * a partial file, dropping a download whose source changed, failures that persist, and a server
 * that ignores the Range header. Each test calls download and then blocks on the statuses flow
 * through awaitSettled until the track reaches Downloaded or Failed. Only after that does it
 * inspect files on disk, localized URLs, progress and events. Every manager is built on the same
 * application context, so a second manager made later reads the state the first one saved.
 */
package com.peldenia.music.download

import android.app.Application
import android.net.Uri
import com.peldenia.music.StubServer
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SongDownloadManagerTest {
    /**
     * The Robolectric application; its filesDir is where partFile expects the manager's working
     * files to be.
     */
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Only the id and the audio URL change between calls; the URL is set on both the summary and
     * the track, so either one can be read as the source.
     */
    private fun track(id: Long, url: String) = Track(
        summary = TrackSummary(
            id = id,
            slug = "track-$id",
            title = "Track $id",
            albumId = 1,
            coverUrl = "",
            durationSeconds = 6,
            sortOrder = 1,
            audioUrl = url,
        ),
        albumTitle = "Album",
        audioUrl = url,
        lyricsLrc = "",
        lyricsLanguage = "zh",
        lyricsTranslationLrc = "",
        categoryNames = emptyList(),
        mvVideoSlugs = emptyList(),
    )

    /** Where the manager keeps the unfinished transfer of [url] (named by the source version). */
    private fun partFile(id: Long, url: String): File {
        // SHA-256 of the URL's UTF-8 bytes, formatted as two lowercase hex digits per byte, which
        // gives a 64-character name part.
        val version = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // This must match the manager's own naming exactly, or the file seeded by a test is never
        // found and no resume happens.
        return context.filesDir.resolve("downloaded-songs/$id.$version.wav.part")
    }

    /**
     * Waits for the first emission of the status map in which this id is terminal and returns that
     * status; if neither state arrives within 20 seconds, withTimeout throws and the test fails.
     */
    private fun SongDownloadManager.awaitSettled(id: Long) = runBlocking {
        withTimeout(20_000) {
            statuses.first { it[id] == SongDownloadStatus.Downloaded || it[id] == SongDownloadStatus.Failed }
        }[id]
    }

    @Test
    fun downloadResumesPartFilePlaysLocallyAndRemoves() = StubServer().use { server ->
        val url = "${server.baseUrl}media/audio/track-101.wav"
        // Fetches the full file directly to get the expected bytes; this request also reaches the
        // server, which is why the check below takes the last request for the path.
        val whole = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }
        // Seeds the part file with the first 100,000 bytes, so a resuming manager has to ask for
        // the rest from offset 100000.
        partFile(101, url).apply { parentFile!!.mkdirs() }.writeBytes(whole.copyOf(100_000))
        val manager = SongDownloadManager(context)
        val progress = CopyOnWriteArrayList<Int>()
        val events = CopyOnWriteArrayList<SongDownloadEvent>()
        // Unconfined collectors start running in the caller's thread right away, and the shared
        // Job lets both of them be cancelled at the end.
        val watchers = CoroutineScope(Dispatchers.Unconfined + Job())
        // Records only this track's percentage, once for each map the progress flow emits.
        watchers.launch { manager.progress.collect { map -> map[101]?.let(progress::add) } }
        watchers.launch { manager.events.collect(events::add) }

        manager.download(track(101, url))

        assertEquals(SongDownloadStatus.Downloaded, manager.awaitSettled(101))
        // The manager's request carried a range starting at the size of the seeded part file.
        assertTrue(server.awaitRequests("/media/audio/track-101.wav", 1).last().contains("bytes=100000-"))
        // Progress must include at least one value strictly between 0 and 100 and must end at 100;
        // the message prints the whole list if the check fails.
        assertTrue("progress $progress", progress.any { it in 1..99 } && progress.last() == 100)
        val local = manager.localize(track(101, url))
        // localize gives back a track whose audioUrl is a file URI; its path points at the
        // finished local copy.
        val file = File(Uri.parse(local.audioUrl).path!!)
        assertArrayEquals(whole, file.readBytes())
        // Once the download completes, the partial file is gone.
        assertFalse(partFile(101, url).exists())
        // The last event is the completion event: it carries the id, the localized track with the
        // same URL, and a message that is not blank.
        val done = events.last()
        assertEquals(101L, done.trackId)
        assertEquals(local.audioUrl, done.downloadedTrack?.audioUrl)
        assertTrue(done.message.isNotBlank())

        // After remove, the file is deleted, localize falls back to the remote URL, and the status
        // returns to NotDownloaded.
        manager.remove(101)
        assertFalse(file.exists())
        assertEquals(url, manager.localize(track(101, url)).audioUrl)
        assertEquals(SongDownloadStatus.NotDownloaded, manager.status(101))
        watchers.cancel()
    }

    @Test
    fun reconcileSourcesDropsDownloadWhoseSourceChanged() = StubServer().use { server ->
        val url = "${server.baseUrl}media/audio/track-102.wav"
        val moved = "${server.baseUrl}media/audio/track-102-remastered.wav"
        val manager = SongDownloadManager(context)
        manager.download(track(102, url))
        assertEquals(SongDownloadStatus.Downloaded, manager.awaitSettled(102))
        val file = File(Uri.parse(manager.localize(track(102, url)).audioUrl).path!!)

        // When the source URL is unchanged, reconcile reports nothing and keeps the file.
        assertEquals(emptyList<TrackSummary>(), manager.reconcileSources(listOf(track(102, url).summary)))
        assertTrue(file.exists())
        // When the URL differs, the summary is returned and the stored download is dropped.
        assertEquals(listOf(102L), manager.reconcileSources(listOf(track(102, moved).summary)).map { it.id })

        assertFalse(file.exists())
        assertEquals(moved, manager.localize(track(102, moved)).audioUrl)
        assertEquals(setOf(102L), manager.pendingUpdates.value)
        // A fresh manager sees the same pending set, so pending updates are persisted and not only
        // held in memory.
        assertEquals(setOf(102L), SongDownloadManager(context).pendingUpdates.value)
        // Dismissing the ids clears them from the pending set.
        manager.dismissUpdates(listOf(102L))
        assertEquals(emptySet<Long>(), manager.pendingUpdates.value)
    }

    @Test
    fun failedDownloadIsReportedAndStaysFailed() = StubServer().use { server ->
        val manager = SongDownloadManager(context)
        val events = CopyOnWriteArrayList<SongDownloadEvent>()
        CoroutineScope(Dispatchers.Unconfined).launch { manager.events.collect(events::add) }

        // The stub has nothing at this path, so the transfer fails.
        manager.download(track(109, "${server.baseUrl}media/missing/track-109.wav"))

        assertEquals(SongDownloadStatus.Failed, manager.awaitSettled(109))
        // The failure event has a message but no downloaded track.
        assertTrue(events.last().message.isNotBlank() && events.last().downloadedTrack == null)
        // A new manager still reports Failed, so the failed state outlives the instance.
        assertEquals(SongDownloadStatus.Failed, SongDownloadManager(context).status(109))
    }

    @Test
    fun fullReplyToRangeRequestRewritesThePartFile() = MockWebServer().use { server ->
        val whole = ByteArray(50_000) { (it % 251).toByte() }
        // The server answers with the whole body and ignores Range.
        server.enqueue(MockResponse().setBody(Buffer().write(whole)))
        val url = server.url("/media/audio/track-103.wav").toString()
        partFile(103, url).apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(20_000) { 7 })
        val manager = SongDownloadManager(context)

        manager.download(track(103, url))

        assertEquals(SongDownloadStatus.Downloaded, manager.awaitSettled(103))
        // The manager did ask to resume from the seeded size.
        assertEquals("bytes=20000-", server.takeRequest().getHeader("Range"))
        val file = File(Uri.parse(manager.localize(track(103, url)).audioUrl).path!!)
        // The result equals the full body alone: the 20,000 seeded bytes were not kept in front of
        // it.
        assertArrayEquals(whole, file.readBytes())
    }
}
