/*
 * Exercises CatalogRepository end to end against a real Room database and OkHttpAppApi. It serves
 * either the stub catalog server or MockWebServer dispatchers that answer by path. Covered: a sync
 * filling the tables, revalidation with If-None-Match, a failed sync reporting whether cached data
 * remains, and the fallback to the legacy content endpoint with its ETag-based revision. Also
 * covered: track details fetched once per catalog revision and kept when a refetch fails, and
 * migration of a version-1 file. Repositories built within one test share the same lazily opened
 * database.
 */
package com.peldenia.music.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.peldenia.music.StubServer
import com.peldenia.music.data.local.AlbumEntity
import com.peldenia.music.data.local.CatalogDatabase
import com.peldenia.music.data.remote.OkHttpAppApi
import com.peldenia.music.model.LatestSettings
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CatalogRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the migration test can write its own version-1 file before Room first opens the
     * database.
     */
    private val database by lazy { CatalogDatabase.build(context) }

    // Built the way MusicApplication builds it.
    private fun repository(baseUrl: String) =
        CatalogRepository(dao = database.catalogDao(), api = OkHttpAppApi(baseUrl.toHttpUrl()))

    @After
    fun closeDatabase() = database.close()

    /**
     * Waits up to 10 seconds for the next emission; a flow that stays silent fails the test with a
     * timeout.
     */
    private suspend fun <T> ReceiveChannel<T>.next(): T = withTimeout(10_000) { receive() }

    @Test
    fun syncFillsTheDatabaseAndTheNextSyncRevalidates() = runBlocking {
        StubServer().use { server ->
            val repository = repository(server.baseUrl)
            // Collected into a channel inside runBlocking's scope; it has to be cancelled, or
            // runBlocking would never return.
            val albums = repository.observeAlbums().produceIn(this)
            // Before any sync the flow emits an empty list.
            assertEquals(emptyList<Any>(), albums.next())

            // The cast throws if the first sync is not an update, which fails the test.
            val updated = repository.sync() as SyncResult.Updated
            // The open flow emits again once the sync has replaced the tables.
            assertEquals(listOf(3L, 2L, 1L), albums.next().map { it.id })
            // Cancelled here so the open collector does not keep runBlocking alive.
            albums.cancel()
            // The expected order is not by id; it is the stub catalog's tracks in the order the
            // repository returns them.
            assertEquals(
                listOf(103L, 102L, 101L, 105L, 104L, 108L, 107L, 106L),
                repository.observeTracks().first().map { it.id },
            )
            assertEquals(listOf(202L, 201L), repository.observeVideos().first().map { it.id })
            assertEquals(listOf(301L, 302L), repository.observeCollaborators().first().map { it.id })
            assertEquals(LatestSettings(3, 202, listOf(107, 106, 104)), repository.observeLatestSettings().first())
            // Cover URLs come back resolved against the server's base URL.
            assertTrue(repository.cachedAlbums().first().coverUrl.startsWith("${server.baseUrl}media/covers/"))

            // The second sync sends the stored revision as If-None-Match; awaitRequests is needed
            // because the server logs a request only after answering it.
            assertEquals(SyncResult.NotModified, repository.sync())
            assertTrue(server.awaitRequests("/api/app/v1/catalog", 2).last().endsWith("[If-None-Match \"${updated.revision}\"]"))
            // A forced sync leaves out the header and reports the same revision again as an
            // update.
            assertEquals(updated, repository.sync(force = true))
            assertTrue("If-None-Match" !in server.awaitRequests("/api/app/v1/catalog", 3).last())
        }
    }

    @Test
    fun aFailedSyncSaysWhetherACachedCatalogRemains() = runBlocking {
        // Nothing is expected to listen on port 1, so every request fails.
        val unreachable = "http://127.0.0.1:1/"
        // With an empty database, the failure reports that no cached catalog is available.
        assertEquals(SyncResult.Failed(cachedDataAvailable = false), repository(unreachable).sync())
        // Fills the shared database from the stub; the next repository reads the same tables over
        // an unreachable server.
        StubServer().use { server -> repository(server.baseUrl).sync() }
        val repository = repository(unreachable)
        assertEquals(SyncResult.Failed(cachedDataAvailable = true), repository.sync())
        assertEquals(3, repository.observeAlbums().first().size)
    }

    @Test
    fun aMissingV1CatalogFallsBackToTheLegacyContent() = runBlocking {
        // The `--legacy` argument makes the stub serve the legacy content endpoint instead of the
        // v1 catalog, so the repository falls back to it.
        StubServer("--legacy").use { server ->
            val repository = repository(server.baseUrl)
            val updated = repository.sync() as SyncResult.Updated
            assertTrue(updated.revision.startsWith("legacy:"))
            assertEquals(1, server.awaitRequests("/api/content", 1).size)
            assertEquals(8, repository.observeTracks().first().size)
            assertEquals(listOf(202L, 201L), repository.observeVideos().first().map { it.id })
            // The legacy items carry the whole detail, so playing needs no track request.
            val track = repository.trackForPlayback(102)
            assertEquals("Morning Light", track.albumTitle)
            assertTrue(track.lyricsLrc.startsWith("[00:00.00]"))
            assertTrue(track.accompanimentUrl.startsWith(server.baseUrl))
            assertEquals(emptyList<String>(), server.requests("/api/app/v1/tracks"))
        }
    }

    @Test
    fun theLegacyRevisionCarriesTheETagHeader() = runBlocking {
        MockWebServer().use { server ->
            server.dispatcher = object : Dispatcher() {
                // Only the legacy content endpoint answers; the 404 for the v1 catalog triggers
                // the fallback.
                override fun dispatch(request: RecordedRequest) = when (request.path) {
                    "/api/content" -> MockResponse().setHeader("ETag", "\"v9\"").setBody(
                        """{"categories":[],"albums":[{"id":1,"categoryId":1,"title":"A","slug":"a"}],
                        "items":[{"id":7,"type":"music","slug":"s","categoryId":1,"albumId":1,"title":"S",
                        "mediaUrl":"media/audio/s.wav","lyricsLanguage":"en"}]}""",
                    )
                    else -> MockResponse().setResponseCode(404)
                }
            }
            val updated = repository(server.url("/").toString()).sync() as SyncResult.Updated
            // The ETag keeps its quotes inside the revision; on failure the message shows the
            // actual revision.
            assertTrue(updated.revision, updated.revision.startsWith("legacy:\"v9\":"))
        }
    }

    /** A catalog without trackDetails, so playing its track 7 asks the server for [detail]. */
    private fun oneTrackServer(revision: () -> String, detail: () -> MockResponse) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/app/v1/catalog" -> MockResponse().setBody(
                    """{"catalogRevision":"${revision()}","generatedAt":"","categories":[],
                    "albums":[{"id":1,"slug":"a","title":"A","categoryId":1,"coverUrl":"","releaseDate":"2024-01-01","trackCount":1}],
                    "tracks":[{"id":7,"slug":"s","title":"S","albumId":1,"categoryIds":[1],"coverUrl":"","sortOrder":1}]}""",
                )
                "/api/app/v1/tracks/7" -> detail()
                else -> MockResponse().setResponseCode(404)
            }
        }
    }

    /**
     * The arguments are placed into the JSON without escaping, so they must not contain quotes.
     */
    private fun trackSevenDetail(lyricsLrc: String, lyricsLanguage: String) =
        """{"id":7,"slug":"s","title":"S","albumId":1,"categoryIds":[1],"albumTitle":"A",
        "audioUrl":"media/audio/s.wav","coverUrl":"","lyricsLrc":"$lyricsLrc","lyricsLanguage":"$lyricsLanguage",
        "lyricsTranslationLrc":"","categoryNames":["Pop"],"mvVideoSlugs":[],"sortOrder":1}"""

    @Test
    fun staleTrackDetailIsFetchedAndACachedOneOutlivesAFailedFetch() = runBlocking {
        // Captured by the dispatcher lambdas, so assigning them later changes what the server
        // returns.
        var revision = "r1"
        var detailStatus = 200
        val trackRequests = AtomicInteger()
        oneTrackServer({ revision }) {
            trackRequests.incrementAndGet()
            MockResponse().setResponseCode(detailStatus).setBody(trackSevenDetail("[00:01.00]la", "en"))
        }.use { server ->
            val repository = repository(server.url("/").toString())
            repository.sync()
            val fetched = repository.trackForPlayback(7)
            // The relative audio path in the detail comes back resolved against the server URL.
            assertEquals(server.url("/media/audio/s.wav").toString(), fetched.audioUrl)
            assertEquals("[00:01.00]la", fetched.lyricsLrc)
            assertEquals(listOf("Pop"), fetched.categoryNames)
            // Fresh for this revision: no second request.
            assertEquals(fetched, repository.trackForPlayback(7))
            assertEquals(1, trackRequests.get())

            // A new revision makes the stored detail stale, and the refetch will get a 500.
            revision = "r2"
            detailStatus = 500
            // The catalog sync still succeeds with the new revision.
            assertEquals(SyncResult.Updated("r2"), repository.sync())
            // The refetch was attempted, as the count of 2 shows, and failed; the cached detail is
            // returned unchanged.
            assertEquals(fetched, repository.trackForPlayback(7))
            assertEquals(2, trackRequests.get())
        }
    }

    @Test
    fun trackDetailWithoutLyricsPlaysAndIsNotFetchedAgain() = runBlocking {
        val trackRequests = AtomicInteger()
        oneTrackServer({ "r1" }) {
            trackRequests.incrementAndGet()
            MockResponse().setBody(trackSevenDetail(lyricsLrc = "", lyricsLanguage = ""))
        }.use { server ->
            val repository = repository(server.url("/").toString())
            repository.sync()
            // An empty lyrics string still counts as a stored detail, so the second call makes no
            // request.
            assertEquals("", repository.trackForPlayback(7).lyricsLrc)
            repository.trackForPlayback(7)
            assertEquals(1, trackRequests.get())
        }
    }

    @Test
    fun aVersionOneDatabaseMigratesToSixAndOpens() = runBlocking {
        // The file is written by hand before the lazy database is touched, so Room opens it as an
        // existing version-1 database.
        val file = context.getDatabasePath("catalog.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `albums` (`id` INTEGER NOT NULL, `slug` TEXT NOT NULL, `title` TEXT NOT NULL, `cover_url` TEXT NOT NULL, `release_date` TEXT NOT NULL, `track_count` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            db.execSQL("CREATE TABLE `tracks` (`id` INTEGER NOT NULL, `slug` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` INTEGER NOT NULL, `category_ids_json` TEXT NOT NULL, `cover_url` TEXT NOT NULL, `duration_seconds` INTEGER, `sort_order` INTEGER NOT NULL, `album_title` TEXT, `audio_url` TEXT, `lyrics_lrc` TEXT, `lyrics_language` TEXT, `lyrics_translation_lrc` TEXT, `category_names_json` TEXT, `mv_video_slugs_json` TEXT, `detail_revision` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`album_id`) REFERENCES `albums`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE INDEX `index_tracks_album_id` ON `tracks` (`album_id`)")
            db.execSQL("CREATE TABLE `catalog_metadata` (`key` TEXT NOT NULL, `revision` TEXT NOT NULL, PRIMARY KEY(`key`))")
            db.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // Room reads the stored identity hash from the row with id 42.
            db.execSQL("INSERT INTO room_master_table VALUES (42, 'version-1')")
            db.execSQL("INSERT INTO albums VALUES (1, 'a', 'A', 'http://x/a.png', '2020-01-01', 1)")
            db.execSQL("INSERT INTO tracks VALUES (7, 's', 'S', 1, '[1]', '', 200, 1, 'A', 'http://x/s.wav', '', 'en', '', '[]', '[]', 'old')")
            db.execSQL("INSERT INTO catalog_metadata VALUES ('catalog-audio-sources', 'old')")
            // Version 1 makes Room run its migrations up to 6 when the database is first opened
            // below.
            db.version = 1
        }

        val dao = database.catalogDao()
        // The album row survives the migrations unchanged.
        assertEquals(listOf(AlbumEntity(1, "a", "A", "http://x/a.png", "2020-01-01", 1)), dao.albums())
        val track = dao.trackById(7)!!
        // The stored detail columns of the track, including its detail revision, are kept.
        assertEquals("http://x/s.wav" to "old", track.audioUrl to track.detailRevision)
        // The accompaniment columns added by the migrations come back as false and an empty string
        // for existing rows.
        assertEquals(false to "", track.hasAccompaniments to track.accompanimentUrl)
        // The migrations drop the stored revision, so the next sync fetches the whole catalog.
        assertNull(dao.catalogMetadata())
        // The opened file now reports version 6.
        assertEquals(6, database.openHelper.readableDatabase.version)
    }
}
