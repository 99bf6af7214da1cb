/*
 * Shows one video and plays it in an ExoPlayer that belongs to this screen, with a play/pause
 * toggle, the video's metadata and a button for its song. The player is built per video URL, a
 * listener copies its playWhenReady into the `playing` state that picks the toggle icon, and
 * DisposableEffect removes that listener and releases the player when the screen leaves or the URL
 * changes. The song button pauses the video before handing the track to `onPlayTrack`. Sharing
 * goes through a sheet whose visibility flag survives recreation for the same video.
 */
package com.peldenia.music.ui.video

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.ui.library.displayDate
import com.peldenia.music.ui.share.ShareOptionsSheet
import com.peldenia.music.ui.theme.secondaryText
import com.peldenia.music.ui.trackForVideo

/**
 * Plays one video with its own player, released when the screen leaves; offers the song whose
 * track lists this video, and sharing.
 */
@Composable
fun VideoScreen(
    video: VideoSummary,
    tracks: List<TrackSummary>,
    onBack: () -> Unit,
    onPlayTrack: (TrackSummary) -> Unit,
    onShareLink: () -> Unit,
    onSharePoster: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Read during composition so the player builder below has a Context to build with.
    val context = LocalContext.current
    // Starts true to match `playWhenReady = true` on the new player; keyed on the URL so a new
    // video starts out in the playing state again.
    var playing by remember(video.videoUrl) { mutableStateOf(true) }
    // A different video URL builds a fresh player that is already preparing and set to play; the
    // previous one is released by the DisposableEffect keyed on it.
    val player = remember(video.videoUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(video.videoUrl))
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on the player, so each player gets exactly one listener, and it is removed and
    // released together with it, whether the screen leaves or the URL changes.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            // Every change of playWhenReady lands here: the toggle below, the pause from the song
            // button, or the player itself. So the icon follows the player, not the last tap.
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                playing = playWhenReady
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    // Saveable, so an open share sheet survives recreation; keyed on the video id, so another
    // video starts with it closed.
    var showShareOptions by rememberSaveable(video.id) { mutableStateOf(false) }
    // Searched again only when the video or the track list changes; a null result hides the song
    // button.
    val song = remember(video, tracks) { trackForVideo(video, tracks) }
    BackHandler(onBack = onBack)
    // A surface, so the screen covers the list beneath it and takes its touches.
    Surface(modifier = modifier.fillMaxSize().testTag("video-screen")) {
        Column {
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = backToVideoListIcon)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = { showShareOptions = true }, content = shareVideoIcon)
            }
            // The 16:9 box fixes the height from the width: at 400 dp wide the video area is 225
            // dp tall. The black background shows until frames arrive.
            Box(modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) {
                // The factory hands the new SurfaceView to the player, which renders into it.
                AndroidView(
                    factory = { viewContext -> SurfaceView(viewContext).also(player::setVideoSurfaceView) },
                    modifier = Modifier.fillMaxSize(),
                )
                // Flips playWhenReady only; the listener above then updates `playing` and with it
                // the icon and its description.
                IconButton(
                    onClick = { player.playWhenReady = !player.playWhenReady },
                    modifier = Modifier.align(Alignment.BottomStart),
                ) {
                    Icon(
                        imageVector = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                        contentDescription = if (playing) "暂停影像" else "播放影像",
                        tint = Color.White,
                    )
                }
            }
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(video.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
                // Blank parts are dropped before joining. With only a category and a date, the
                // album is skipped and the result is "category · date"; with all three blank, it
                // is empty.
                val meta = listOf(video.categoryName, video.albumTitle, video.publishedAt.displayDate())
                    .filter { it.isNotBlank() }
                    .joinToString(" · ")
                // An empty metadata line is left out, so no empty label takes up space in the
                // column.
                if (meta.isNotBlank()) {
                    Text(meta, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
                }
                if (video.description.isNotBlank()) {
                    Text(video.description, color = MaterialTheme.colorScheme.secondaryText)
                }
                // Only when a track was found for this video.
                song?.let { track ->
                    // The video stops before its song starts in the music player.
                    OutlinedButton(
                        onClick = {
                            player.pause()
                            onPlayTrack(track)
                        },
                    ) {
                        Icon(Icons.Rounded.MusicNote, contentDescription = null)
                        Text("播放歌曲《${track.title}》", modifier = Modifier.padding(start = 6.dp))
                    }
                }
            }
        }
    }
    // Drawn after the surface so the sheet sits over the screen; only dismissal clears the flag
    // here.
    if (showShareOptions) {
        ShareOptionsSheet(
            title = "分享影像",
            onShareLink = onShareLink,
            onSharePoster = onSharePoster,
            onDismiss = { showShareOptions = false },
        )
    }
}
