/*
 * Tests both ways TrackShareManager shares a track, as a poster image and as a text link. Each
 * test reads the chooser intent that Robolectric recorded as the next started activity and unpacks
 * the ACTION_SEND it wraps. The poster test runs sharePoster on an IO coroutine while the test
 * thread idles the main looper. It then checks the content URI, the cached PNG's size and pixels,
 * and the QR code decoded from one region of the poster. Native graphics mode gives the bitmaps
 * real pixels to read.
 */
package com.peldenia.music.share

import android.app.Application
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.peldenia.music.StubServer
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrackShareManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    /**
     * A real activity driven through its lifecycle, used as the context that starts the chooser.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Id and slug are fixed; only the cover URL varies between tests.
     */
    private fun track(coverUrl: String) = Track(
        summary = TrackSummary(
            id = 101,
            slug = "morning-light",
            title = "Morning Light",
            albumId = 1,
            coverUrl = coverUrl,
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

    /** The chooser's target: the ACTION_SEND the chooser that was started carries. */
    private fun sentIntent(): Intent {
        val chooser = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test
    fun sharePosterSendsPngWithCoverAndQrCodeThroughFileProvider() = StubServer().use { server ->
        val manager = TrackShareManager(application)
        // Artwork loading and the chooser both return to the main thread, so it is idled meanwhile.
        val sharing = CoroutineScope(Dispatchers.IO).async {
            manager.sharePoster(activity, track("${server.baseUrl}media/covers/album-1.png"))
        }
        val deadline = System.currentTimeMillis() + 20_000
        // Idles the main looper every 10 ms until sharing completes or 20 seconds pass.
        while (!sharing.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // await rethrows any exception raised inside sharePoster.
        runBlocking { sharing.await() }

        val send = sentIntent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // The read-grant flag lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file provider's authority, with a path whose file name includes the track id 101.
        assertEquals("com.peldenia.music.files" to "/shared_posters/AHM-歌曲-101.png", uri.authority to uri.path)
        // The same file under the cache directory's shared-posters folder, which the provider path
        // maps to.
        val file = application.cacheDir.resolve("shared-posters/AHM-歌曲-101.png")
        // The provider maps the URI back to the poster (Robolectric cannot open its descriptor on JDK 17).
        application.contentResolver.query(uri, null, null, null, null)!!.use { row ->
            assertTrue(row.moveToFirst())
            // The provider's reported size equals the cached file's length, so the URI resolves to
            // that file.
            assertEquals(file.length(), row.getLong(row.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        val poster = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(1080 to 1440, poster.width to poster.height)
        // The pixel at the poster's centre must be some colour other than this one.
        assertNotEquals(Color.rgb(8, 9, 11), poster.getPixel(540, 540))
        // Copies a 220×220 block with its top-left corner at (770, 1160), using a stride of 220;
        // it fits inside the poster, since 770 + 220 ≤ 1080 and 1160 + 220 ≤ 1440.
        val qr = IntArray(220 * 220).also { poster.getPixels(it, 0, 220, 770, 1160, 220, 220) }
        // The QR code in that block must decode to the share URL built from the track's slug.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(220, 220, qr))))
        assertEquals("https://share.example/music/morning-light", decoded.text)
    }

    @Test
    fun shareLinkChooserCarriesTheLink() {
        // Link sharing needs no artwork, so the cover URL is empty and the call completes without
        // idling.
        TrackShareManager(application).shareLink(activity, track(""))

        val send = sentIntent()
        assertEquals("text/plain", send.type)
        // The text ends with a newline and then the link, so the link is the last line after some
        // leading text.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://share.example/music/morning-light"))
    }
}
