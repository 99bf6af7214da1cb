/*
 * Checks that artwork is cached under a key built from the `fileKey` path rather than the full
 * URL. A MockWebServer returns the same 8×8 PNG for every request, and a custom DNS points the
 * placeholder host at loopback. `whileIdlingMain` runs each Coil request on an IO coroutine while
 * pumping the Robolectric main looper. Both tests end with a request count of one, which shows
 * that every later load came from a cache.
 */
package com.peldenia.music.artwork

import android.app.Application
import android.os.Looper
import coil.ImageLoader
import coil.decode.DataSource
import coil.disk.DiskCache
import coil.request.ImageRequest
import coil.request.SuccessResult
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArtworkCacheTest {
    private val context = RuntimeEnvironment.getApplication()
    private val directory = context.cacheDir.resolve("artwork-test")
    /**
     * The dispatcher gives the same PNG for every request, so `requestCount` equals the number of
     * network fetches.
     */
    private val server = MockWebServer().apply {
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png.toByteArray()))
        }
    }

    // The artwork hosts are placeholders: they resolve to the local server here.
    private val client = OkHttpClient.Builder().dns(
        object : Dns {
            override fun lookup(hostname: String) = listOf(InetAddress.getLoopbackAddress())
        },
    ).build()
    private val url get() = "http://artwork.example:${server.port}/api/media/file?fileKey=/covers/a.png"

    /** Coil returns to the main thread, so it is idled while the request runs. */
    private fun <T> whileIdlingMain(block: suspend () -> T): T {
        // The request runs off the test thread so this thread is free to pump the main looper that
        // Coil resumes on.
        val work = CoroutineScope(Dispatchers.IO).async { block() }
        val deadline = System.currentTimeMillis() + 20_000
        while (!work.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the 20-second deadline passes first, this await blocks without idling the looper any
        // further.
        return runBlocking { work.await() }
    }

    /**
     * Any non-success result fails the cast with ClassCastException, which fails the test.
     */
    private fun ImageLoader.load(data: String) =
        whileIdlingMain { execute(ImageRequest.Builder(context).data(data).size(64).build()) } as SuccessResult

    @Test
    fun artworkKeepsOneCacheKeyAcrossQueryChanges() = server.use {
        val loader = createArtworkImageLoader(context, directory).newBuilder().okHttpClient(client).build()
        // The first load, with `v=1`, goes to the network and fills both the memory and the disk
        // cache.
        assertNotNull(whileIdlingMain { cachedArtworkBitmap(context, "$url&v=1", 64, loader) })

        // A different `v` still hits memory, so the query does not take part in the key.
        assertEquals(DataSource.MEMORY_CACHE, loader.load("$url&v=2").dataSource)
        // Memory is cleared so the next load has to come from disk.
        loader.memoryCache!!.clear()
        val fromDisk = loader.load("$url&v=3")
        assertEquals(DataSource.DISK, fromDisk.dataSource)
        // The key comes from `fileKey=/covers/a.png` with its leading slash removed.
        assertEquals("ahm-artwork:covers/a.png", fromDisk.diskCacheKey)
        assertEquals(1, server.requestCount)
    }

    @Test
    fun entryCachedUnderTheRawUrlMovesToTheStableKey() = server.use {
        // A plain Coil loader stores the response under the raw URL. respectCacheHeaders(false)
        // lets it cache even though the response has no cache headers.
        val legacy = ImageLoader.Builder(context).okHttpClient(client).respectCacheHeaders(false)
            .diskCache(DiskCache.Builder().directory(directory).build()).build()
        legacy.load(url)
        // Shut down before the artwork loader opens the same directory.
        legacy.shutdown()

        val loader = createArtworkImageLoader(context, directory).newBuilder().okHttpClient(client).build()
        val result = loader.load(url)
        // The artwork loader finds the entry stored under the raw URL, reports it under the stable
        // key and makes no second request.
        assertEquals(DataSource.DISK, result.dataSource)
        assertEquals("ahm-artwork:covers/a.png", result.diskCacheKey)
        assertEquals(1, server.requestCount)
    }
}
