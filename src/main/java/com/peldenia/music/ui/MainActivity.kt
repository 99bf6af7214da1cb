/*
 * Hosts the Compose UI for the app. On creation it sets transparent edge-to-edge system bars,
 * opens a playback connection, records an app open, asks for notification permission on Android 13
 * and later, and passes the application's shared managers into AaronMusicApp. The connection
 * belongs to this activity instance and is closed in onDestroy.
 */
package com.peldenia.music.ui

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.peldenia.music.MusicApplication
import com.peldenia.music.playback.PlaybackConnection
import com.peldenia.music.ui.theme.AaronMusicTheme

private const val MusicNotificationRequestCode = 1001

class MainActivity : ComponentActivity() {
    /**
     * Set in onCreate before setContent reads it. onDestroy relies on onCreate having run first.
     */
    private lateinit var playbackConnection: PlaybackConnection

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        val app = application as MusicApplication
        playbackConnection = PlaybackConnection(this, app.analyticsReporter)
        app.analyticsReporter.recordAppOpen()
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Older versions skip the
        // request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                MusicNotificationRequestCode,
            )
        }
        setContent {
            AaronMusicTheme {
                AaronMusicApp(
                    repository = app.catalogRepository,
                    playbackConnection = playbackConnection,
                    downloadManager = app.songDownloadManager,
                    favoriteManager = app.favoriteManager,
                    shareManager = app.trackShareManager,
                    analyticsReporter = app.analyticsReporter,
                )
            }
        }
    }

    override fun onDestroy() {
        // Releases the connection made in onCreate. A recreated activity builds its own.
        playbackConnection.close()
        super.onDestroy()
    }
}
