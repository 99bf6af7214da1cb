/*
 * Shares songs, albums and videos either as a text message with a web link or as a rendered PNG
 * poster. Link sharing builds the message and opens the system chooser right away on the caller's
 * thread. Poster sharing runs on the IO dispatcher. It draws the cover, labels and a QR code of
 * the link onto a bitmap, writes it to the cache directory and turns it into a FileProvider URI.
 * It then switches to the main dispatcher to launch the chooser. The application context handles
 * artwork, files and the URI, while the caller's context only starts the activity.
 */
package com.peldenia.music.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import androidx.core.content.FileProvider

import com.peldenia.music.artwork.cachedArtworkBitmap
import com.peldenia.music.model.Album
import com.peldenia.music.model.Track
import com.peldenia.music.model.VideoSummary
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TrackShareManager(context: Context) {
    private val appContext = context.applicationContext

    fun shareLink(context: Context, track: Track) {
        shareContentLink(context, track.title, "歌曲", track.webUrl())
    }

    fun shareAlbumLink(context: Context, album: Album) {
        shareContentLink(context, album.title, "专辑", "https://share.example/albums/${album.slug}")
    }

    fun shareVideoLink(context: Context, video: VideoSummary) {
        shareContentLink(context, video.title, "影像", "https://share.example/videos/${video.slug}")
    }

    private fun shareContentLink(context: Context, title: String, kind: String, url: String) {
        // The kind and title go on the first line and the URL alone on the second. The subject
        // appends the app tag to the title.
        val message = "我正在欣赏${kind}《$title》，分享给你。\n$url"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "$title | AHM")
            putExtra(Intent.EXTRA_TEXT, message)
        }
        context.startActivity(Intent.createChooser(send, "分享$kind"))
    }

    /**
     * IO covers artwork loading, bitmap drawing and the PNG write. The private overload switches
     * back to Main itself before starting the activity.
     */
    suspend fun sharePoster(context: Context, track: Track): Unit = withContext(Dispatchers.IO) {
        sharePoster(context, ShareContent(track.id, track.title, "歌曲", track.coverUrl, track.webUrl()))
    }

    suspend fun shareAlbumPoster(context: Context, album: Album): Unit = withContext(Dispatchers.IO) {
        sharePoster(context, ShareContent(album.id, album.title, "专辑", album.coverUrl, "https://share.example/albums/${album.slug}"))
    }

    suspend fun shareVideoPoster(context: Context, video: VideoSummary): Unit = withContext(Dispatchers.IO) {
        sharePoster(context, ShareContent(video.id, video.title, "影像", video.coverUrl, "https://share.example/videos/${video.slug}"))
    }

    private suspend fun sharePoster(context: Context, content: ShareContent) {
        val poster = createPoster(content)
        // The authority must match a FileProvider declared for the app, and its paths must cover
        // the shared-posters cache folder, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.files", poster)
        withContext(Dispatchers.Main) {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // Lets the receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(send, "分享海报"))
        }
    }

    private suspend fun createPoster(content: ShareContent): File {
        val width = 1080
        val height = 1440
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(8, 9, 11))

        // The cover is requested at poster width. When it is null, the poster is drawn without the
        // artwork square.
        val cover = cachedArtworkBitmap(appContext, content.coverUrl, width)
        if (cover != null) {
            // Center-crop the cover to a square before drawing it.
            val side = minOf(cover.width, cover.height)
            // For a 1200×800 cover, side is 800, left is 200 and top is 0, so the source
            // (200,0,1000,800) is scaled into the 900×900 box at (90,90).
            val left = (cover.width - side) / 2
            val top = (cover.height - side) / 2
            canvas.drawBitmap(cover, Rect(left, top, left + side, top + side), Rect(90, 90, 990, 990), Paint(Paint.ANTI_ALIAS_FLAG))
        }

        canvas.drawText("AHM · ${content.kind}", 90f, 1060f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(255, 92, 80)
            textSize = 30f
        })
        // Keeps at most 16 UTF-16 chars of the title, with no ellipsis.
        canvas.drawText(content.title.take(16), 90f, 1140f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 58f
            isFakeBoldText = true
        })
        canvas.drawText("扫描二维码，在 AHM 查看完整内容", 90f, 1200f, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(178, 178, 178)
            textSize = 30f
        })
        // A 220-pixel code at x 770 ends at 990, so its right edge lines up with the cover box.
        canvas.drawBitmap(qrBitmap(content.url, 220), 770f, 1160f, Paint(Paint.ANTI_ALIAS_FLAG))

        val directory = appContext.cacheDir.resolve("shared-posters").apply { mkdirs() }
        // The name comes from kind and id. Resharing the same item overwrites its old poster,
        // while a song and an album with equal ids get separate files.
        val file = directory.resolve("AHM-${content.kind}-${content.id}.png")
        FileOutputStream(file).use { output ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, output)
        }
        return file
    }

    private fun qrBitmap(content: String, size: Int): Bitmap {
        val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // A true matrix cell marks a dark module, and every pixel of the size×size square
                // is set one by one.
                bitmap.setPixel(x, y, if (matrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
            }
        }
        return bitmap
    }
}
