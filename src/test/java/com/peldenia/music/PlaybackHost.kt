package com.peldenia.music

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaLibraryService
import com.peldenia.music.playback.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part that Android does for the app: creates PlaybackService and hands its binder to
 * whoever binds it (MediaController, MediaBrowser), as the system would. Call it before anything
 * connects, such as MainActivity's onCreate.
 */
fun bindPlaybackService(application: Application): PlaybackService {
    val service = Robolectric.buildService(PlaybackService::class.java).create().get()
    val binder = service.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE))
    shadowOf(application).setComponentNameAndServiceForBindService(
        ComponentName(application, PlaybackService::class.java),
        binder,
    )
    return service
}
