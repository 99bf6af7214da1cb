/*
 * Builds the music player's now-playing screen in Compose. The public entry point passes each of
 * its arguments unchanged to AhmNowPlayingScreen. The rest of the file holds a full-screen layout
 * that picks one or two columns from the window size and combines a control panel, a lyrics panel
 * and a queue sheet drawn over them. The control panel keeps a local drag value, so the seek
 * slider follows the finger and onSeek is called once when the drag ends. Lyrics go from the
 * track's LRC text through parseLrc and buildLyricLines into timed lines; activeLyricIndexAt picks
 * the current line from the playback position, and LyricsPanel shows a short window around it.
 */
package com.peldenia.music.ui.player

import android.animation.ValueAnimator
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.playback.PlayerState
import com.peldenia.music.ui.theme.mutedText
import com.peldenia.music.ui.theme.secondaryText
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Matches one LRC time tag: 1 to 3 minute digits, a colon, exactly 2 second digits, then an
 * optional fraction of 1 to 3 digits after a dot or colon. For example, "[01:23.45]" gives groups
 * "01", "23" and "45". Tags such as "[ar:...]" do not match, because the minutes group needs
 * digits.
 */
private val TimestampRegex = Regex("""\[(\d{1,3}):(\d{2})(?:[.:](\d{1,3}))?]""")

/**
 * The full-screen player on phone and tablet: the skinned player, [AhmNowPlayingScreen]. A null
 * download or favourite handler hides that action.
 */
@Composable
fun NowPlayingScreen(
    state: PlayerState,
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onToggleShuffle: () -> Unit,
    onCycleRepeat: () -> Unit,
    onQueueTrackClick: (Track) -> Unit,
    downloadStatus: SongDownloadStatus? = null,
    downloadProgress: Int? = null,
    onDownload: (() -> Unit)? = null,
    onRemoveDownload: (() -> Unit)? = null,
    isFavorite: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    onShareLink: (() -> Unit)? = null,
    onSharePoster: (() -> Unit)? = null,
    relatedTracks: List<TrackSummary> = emptyList(),
    onRelatedTrackClick: (TrackSummary) -> Unit = {},
    relatedVideos: List<VideoSummary> = emptyList(),
    onVideoClick: (VideoSummary) -> Unit = {},
    modifier: Modifier = Modifier,
    onToggleAccompaniment: () -> Unit = {},
) {
    // Pure forwarding with the same argument names. Defaults declared here apply only to callers
    // of NowPlayingScreen, and each value is then passed on explicitly.
    AhmNowPlayingScreen(
        state = state,
        isVisible = isVisible,
        onDismiss = onDismiss,
        onToggle = onToggle,
        onPrevious = onPrevious,
        onNext = onNext,
        onSeek = onSeek,
        onToggleShuffle = onToggleShuffle,
        onCycleRepeat = onCycleRepeat,
        onQueueTrackClick = onQueueTrackClick,
        downloadStatus = downloadStatus,
        downloadProgress = downloadProgress,
        onDownload = onDownload,
        onRemoveDownload = onRemoveDownload,
        isFavorite = isFavorite,
        onToggleFavorite = onToggleFavorite,
        onShareLink = onShareLink,
        onSharePoster = onSharePoster,
        relatedTracks = relatedTracks,
        onRelatedTrackClick = onRelatedTrackClick,
        relatedVideos = relatedVideos,
        onVideoClick = onVideoClick,
        modifier = modifier,
        onToggleAccompaniment = onToggleAccompaniment,
    )
}

/**
 * Self-contained full-screen player layout. It draws nothing unless the state has a current track.
 * The queue-sheet flag lives here, and back presses and the queue button are routed through it.
 */
@Composable
private fun LegacyNowPlayingScreen(
    state: PlayerState,
    isVisible: Boolean,
    onDismiss: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onQueueTrackClick: (Track) -> Unit,
    downloadStatus: SongDownloadStatus? = null,
    onDownload: (() -> Unit)? = null,
    onRemoveDownload: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Returning before BackHandler and AnimatedVisibility means that with no current track,
    // nothing is shown and back presses are not intercepted, even when isVisible is true.
    val currentTrack = state.currentTrack ?: return
    // Either 220 ms or 0 ms. Every animation below is driven from this value, so turning system
    // animations off removes the enter and exit motion entirely.
    val motionDurationMillis = rememberMotionDuration()
    // Persist the queue-sheet toggle across rotation and process recreation.
    val isQueueVisible = rememberSaveable { mutableStateOf(false) }

    // Back closes the queue sheet first, if it is open, and only a second press dismisses the
    // player. The handler is active only while the player is visible, so it never takes back
    // presses from screens underneath.
    BackHandler(enabled = isVisible) {
        if (isQueueVisible.value) {
            isQueueVisible.value = false
        } else {
            onDismiss()
        }
    }

    // Enter fades in while sliding up from one eighth of the height, over the motion duration.
    // Exit is quicker and fixed at 160 ms, sliding down by one tenth, unless motion is off, in
    // which case both animations take 0 ms.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier.fillMaxSize(),
        enter = fadeIn(animationSpec = tween(motionDurationMillis)) +
            slideInVertically(
                animationSpec = tween(motionDurationMillis),
                initialOffsetY = { fullHeight -> fullHeight / 8 },
            ),
        exit = fadeOut(animationSpec = tween(if (motionDurationMillis == 0) 0 else 160)) +
            slideOutVertically(
                animationSpec = tween(if (motionDurationMillis == 0) 0 else 160),
                targetOffsetY = { fullHeight -> fullHeight / 10 },
            ),
    ) {
    // Icons and text that set no colour of their own inherit onBackground through this provider,
    // which keeps them legible on the themed background below.
    CompositionLocalProvider(
        LocalContentColor provides MaterialTheme.colorScheme.onBackground,
    ) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .testTag("now-playing")
            .background(MaterialTheme.colorScheme.background)
            // Keep the full player inside the safe-drawing area.
            .windowInsetsPadding(WindowInsets.safeDrawing),
    ) {
        // Decorative backdrop: the cover is cropped to fill the screen, blurred, and drawn at 20%
        // opacity. It has no content description, so accessibility services skip it.
        AsyncImage(
            model = currentTrack.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .blur(56.dp)
                .alpha(0.20f),
            contentScale = ContentScale.Crop,
        )
        // Background-coloured scrim at 72% opacity over the blurred cover. It keeps text and
        // controls readable whatever the artwork's colours are.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background.copy(alpha = 0.72f)),
        )

        // Constraints are measured after the safe-drawing padding, so the widths below exclude
        // system bars and cutouts.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            // Two columns on wide or landscape windows; otherwise a single
            // scrolling column.
            val isCompact = maxWidth < 720.dp && maxWidth <= maxHeight
            // Wide means width of at least 720 dp, or width greater than height. A 411×891
            // portrait phone is compact; the same phone in landscape (891×411) is wide, and so is
            // an 800×1280 tablet in portrait. Cover size on wide layouts is 36% of the width,
            // clamped to 160–280 dp: 891 dp gives 320.76, which becomes 280. On compact layouts it
            // is min(width, 320) − 40: 411 gives 280, and 300 gives 260.
            val isWideLayout = !isCompact
            val coverSize = if (isWideLayout) {
                (maxWidth * 0.36f).coerceIn(160.dp, 280.dp)
            } else {
                (maxWidth.coerceAtMost(320.dp) - 40.dp)
            }

            if (isWideLayout) {
                // Each column has its own scroll state, so the controls and the lyrics scroll
                // independently. After the 24 dp gap, the weights 0.92 and 1 give the controls
                // about 48% of the remaining width.
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    Column(
                        modifier = Modifier
                            .weight(0.92f)
                            .fillMaxHeight()
                            .testTag("player-controls-scroll")
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        PlayerPrimaryPanel(
                            track = currentTrack,
                            state = state,
                            coverSize = coverSize,
                            onClose = onDismiss,
                            onToggle = onToggle,
                            onPrevious = onPrevious,
                            onNext = onNext,
                            onSeek = onSeek,
                            onOpenQueue = { isQueueVisible.value = true },
                            downloadStatus = downloadStatus,
                            onDownload = onDownload,
                            onRemoveDownload = onRemoveDownload,
                        )
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight()
                            .testTag("lyrics-scroll")
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        LyricsPanel(
                            track = currentTrack,
                            positionMs = state.positionMs,
                        )
                    }
                }
            } else {
                // In the compact layout the controls and lyrics share one scroll state. The lyrics
                // sit below the transport controls and are reached by scrolling.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("now-playing-scroll")
                        .verticalScroll(rememberScrollState())
                        .padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    PlayerPrimaryPanel(
                        track = currentTrack,
                        state = state,
                        coverSize = coverSize,
                        onClose = onDismiss,
                        onToggle = onToggle,
                        onPrevious = onPrevious,
                        onNext = onNext,
                        onSeek = onSeek,
                        onOpenQueue = { isQueueVisible.value = true },
                        downloadStatus = downloadStatus,
                        onDownload = onDownload,
                        onRemoveDownload = onRemoveDownload,
                    )
                    LyricsPanel(
                        track = currentTrack,
                        positionMs = state.positionMs,
                    )
                }
            }
        }
    }

        // Placed after the layout Box inside AnimatedVisibility, so the sheet draws on top of the
        // player and leaves together with it. Choosing a track closes the sheet before the
        // caller's handler runs.
        if (isQueueVisible.value) {
            QueueSheet(
                state = state,
                onDismiss = { isQueueVisible.value = false },
                onTrackClick = { track ->
                    isQueueVisible.value = false
                    onQueueTrackClick(track)
                },
            )
        }
    }
    }
}

/**
 * Header row, cover, title and album, tags, seek slider with time labels, and transport buttons.
 * The track argument supplies what is displayed; state supplies position, duration, play state and
 * queue size.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun PlayerPrimaryPanel(
    track: Track,
    state: PlayerState,
    coverSize: Dp,
    onClose: () -> Unit,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onOpenQueue: () -> Unit,
    downloadStatus: SongDownloadStatus?,
    onDownload: (() -> Unit)?,
    onRemoveDownload: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val currentTrack = state.currentTrack
    // NaN means no drag is in progress. The value is re-created whenever the current track's id
    // changes, so a drag left over from the previous song never seeks in the new one.
    val draggingPosition = remember(currentTrack?.id) { mutableFloatStateOf(Float.NaN) }
    // Uses the player's duration when it is positive; otherwise it falls back to the track's
    // metadata seconds × 1000. With neither available the duration is 0, and the slider range
    // below is widened to 0..1.
    val duration = state.durationMs.takeIf { it > 0 } ?: ((track.durationSeconds ?: 0) * 1000L)
    // While dragging, the slider and the elapsed label show the drag value. Otherwise they show
    // the playback position clamped to the duration, so a position reported past the end still
    // lands on the last slider point.
    val sliderPosition = if (draggingPosition.floatValue.isNaN()) {
        state.positionMs.coerceAtMost(duration).toFloat()
    } else {
        draggingPosition.floatValue
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(
                onClick = onClose,
                modifier = Modifier.testTag("close-now-playing"),
            ) {
                closeIcon()
            }
            Text(
                text = "正在播放",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Row {
                // The download button appears only when onDownload is provided. A click removes
                // the download when the track is Downloaded and a remove handler exists; in every
                // other case, including Downloaded with no remove handler, it calls onDownload.
                // The button is disabled while a download is running.
                if (onDownload != null) {
                    IconButton(
                        onClick = {
                            if (downloadStatus == SongDownloadStatus.Downloaded && onRemoveDownload != null) {
                                onRemoveDownload()
                            } else {
                                onDownload()
                            }
                        },
                        enabled = downloadStatus != SongDownloadStatus.Downloading,
                    ) {
                        Icon(
                            imageVector = if (downloadStatus == SongDownloadStatus.Downloaded) {
                                Icons.Rounded.DownloadDone
                            } else {
                                Icons.Rounded.Download
                            },
                            contentDescription = when (downloadStatus) {
                                SongDownloadStatus.Downloaded -> "删除本地下载"
                                SongDownloadStatus.Downloading -> "正在下载"
                                SongDownloadStatus.Failed -> "重新下载"
                                else -> "下载到本机"
                            },
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                IconButton(
                    onClick = onOpenQueue,
                    modifier = Modifier.testTag("open-queue"),
                ) {
                    // The label includes the current queue length, so screen readers announce how
                    // many tracks the sheet holds.
                    Icon(
                        imageVector = Icons.AutoMirrored.Rounded.QueueMusic,
                        contentDescription = "播放队列，共 ${state.queue.size} 首",
                        tint = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }

        // fillMaxWidth combined with widthIn(max) makes the cover fill narrow panels but stop at
        // coverSize on wide ones. aspectRatio(1f) then makes it square, and the clip and border
        // share the medium shape so the outline follows the rounded corners.
        AsyncImage(
            model = track.coverUrl,
            contentDescription = "《${track.title}》封面",
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = coverSize)
                .align(Alignment.CenterHorizontally)
                .aspectRatio(1f)
                .clip(MaterialTheme.shapes.medium)
                .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.32f), MaterialTheme.shapes.medium),
            contentScale = ContentScale.Crop,
        )

        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = track.title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            Text(
                text = track.albumTitle,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.secondaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
        }

        val categoryNames = track.categoryNames
        val mvVideoSlugs = track.mvVideoSlugs
        // The tag row is omitted entirely when there are no categories and no MV slugs. When it is
        // shown, at most the first three categories appear, followed by a single MV marker if any
        // slug exists.
        if (categoryNames.isNotEmpty() || mvVideoSlugs.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                categoryNames.take(3).forEach { category ->
                    Text(
                        text = category,
                        modifier = Modifier
                            .padding(horizontal = 5.dp)
                            .border(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.35f), MaterialTheme.shapes.small)
                            .padding(horizontal = 9.dp, vertical = 5.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
                if (mvVideoSlugs.isNotEmpty()) {
                    Text(
                        text = "含 MV",
                        modifier = Modifier.padding(horizontal = 7.dp),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.secondary,
                    )
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // onValueChange only records the drag, so the player is not sought on every movement.
            // onValueChangeFinished sends one seek, truncating the float to whole milliseconds,
            // then clears the drag back to NaN. The range's upper end is at least 1 so that a zero
            // duration never produces the empty range 0..0.
            Slider(
                value = sliderPosition,
                onValueChange = { draggingPosition.floatValue = it },
                onValueChangeFinished = {
                    if (!draggingPosition.floatValue.isNaN()) {
                        onSeek(draggingPosition.floatValue.toLong())
                        draggingPosition.floatValue = Float.NaN
                    }
                },
                valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                thumb = { sliderThumb(it) },
                modifier = Modifier.testTag("playback-progress"),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Because the label reads sliderPosition rather than the player position, it shows
                // the drag target while the thumb is moving. For example, dragging to 83450 shows
                // "1:23" before any seek happens.
                Text(
                    text = formatPosition(sliderPosition.toLong()),
                    style = MaterialTheme.typography.labelMedium,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.mutedText,
                )
                Text(
                    text = formatPosition(duration),
                    style = MaterialTheme.typography.labelMedium,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.mutedText,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    modifier = Modifier.size(52.dp).testTag("previous-track"),
                    onClick = onPrevious,
                ) {
                    previousIcon()
                }
                // The circular primary-coloured Surface behind the play button marks it as the
                // main action. The icon and its spoken label both switch on state.isPlaying.
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    IconButton(
                        onClick = onToggle,
                        modifier = Modifier.size(68.dp).testTag("toggle-playback"),
                    ) {
                        Icon(
                            imageVector = if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = if (state.isPlaying) "暂停播放" else "继续播放",
                            modifier = Modifier.size(38.dp),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
                IconButton(
                    modifier = Modifier.size(52.dp).testTag("next-track"),
                    onClick = onNext,
                ) {
                    nextIcon()
                }
            }
        }
    }
}

/**
 * Shows up to six lyric lines around the current one, or a placeholder when the track has no timed
 * lyrics.
 */
@Composable
private fun LyricsPanel(
    track: Track,
    positionMs: Long,
    modifier: Modifier = Modifier,
) {
    // Only rebuild when the song or its lyrics change.
    val lines = remember(track.id, track.lyricsLrc, track.lyricsTranslationLrc) {
        buildLyricLines(track)
    }
    // Recomputed on each position change, but keyed on the position, so the work is a single
    // backward scan of the parsed lines.
    val activeIndex = remember(lines, positionMs) { activeLyricIndexAt(lines, positionMs) }
    val visibleIndexedLines = remember(lines, activeIndex) {
        if (lines.isEmpty()) {
            emptyList()
        } else if (activeIndex < 0) {
            lines.take(5).mapIndexed { index, line -> index to line }
        } else {
            val start = max(0, activeIndex - 2)
            val end = min(lines.size, activeIndex + 4)
            lines.subList(start, end).mapIndexed { offset, line ->
                start + offset to line
            }
        }
    }

    Surface(
        modifier = modifier.fillMaxWidth().testTag("lyrics-panel"),
        color = Color.Transparent,
        shape = MaterialTheme.shapes.medium,
    ) {
        // The placeholder appears whenever parsing yields no timed lines. Lyrics text without time
        // tags therefore also shows the placeholder.
        if (lines.isEmpty()) {
            PureMusicState(modifier = Modifier.fillMaxWidth())
        } else {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 18.dp),
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    text = "歌词",
                    color = MaterialTheme.colorScheme.secondaryText,
                    style = MaterialTheme.typography.labelLarge,
                )
                visibleIndexedLines.forEach { (index, line) ->
                    LyricLine(line = line, index = index, activeIndex = activeIndex)
                }
            }
        }
    }
}

/**
 * One lyric line plus its optional translation. Lines fade with their distance from the active
 * line; the active line uses the primary colour and a larger, bolder style.
 */
@Composable
private fun LyricLine(
    line: DisplayLyricLine,
    index: Int,
    activeIndex: Int,
) {
    // With no active line, the distance is treated as infinite, so every line falls through to the
    // dimmest alpha of 0.62. Otherwise lines one and two away from the active line get 0.88 and
    // 0.76.
    val distance = if (activeIndex == -1) Int.MAX_VALUE else abs(index - activeIndex)
    val active = index == activeIndex
    val alpha = when {
        active -> 1f
        distance == 1 -> 0.88f
        distance == 2 -> 0.76f
        else -> 0.62f
    }
    Column(
        modifier = Modifier.fillMaxWidth().testTag("lyric-line-$index"),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = line.text,
            style = if (active) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyLarge,
            fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
            color = if (active) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface.copy(alpha = alpha)
            },
        )
        // Blank translations are skipped here as well as in buildLyricLines, so a DisplayLyricLine
        // built elsewhere with a blank translation adds no empty row.
        line.translation?.takeIf { it.isNotBlank() }?.let { translation ->
            Text(
                text = translation,
                style = MaterialTheme.typography.bodyMedium,
                color = if (active) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.secondaryText.copy(alpha = alpha)
                },
            )
        }
    }
}

/**
 * Placeholder with a music-note icon, a bold heading and an explanation line, all centred. It is
 * internal so it can be reused outside this file.
 */
@Composable
internal fun PureMusicState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.padding(horizontal = 16.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.MusicNote,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            text = "暂无同步歌词",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = "这首歌暂未提供逐字时间轴。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.secondaryText,
            textAlign = TextAlign.Center,
        )
    }
}

@Composable
private fun QueueSheet(
    state: PlayerState,
    onDismiss: () -> Unit,
    onTrackClick: (Track) -> Unit,
) {
    // Full-screen overlay: a 66% black scrim that dismisses on tap, with the sheet aligned to the
    // bottom. The sheet is capped at 520 dp tall and scrolls its contents past that.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.66f))
                .clickable(onClick = onDismiss),
        )
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 520.dp)
                .testTag("queue-sheet"),
            color = MaterialTheme.colorScheme.surface,
            shape = MaterialTheme.shapes.large,
        ) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    // Keep the last track clear of the navigation bar.
                    .navigationBarsPadding(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                item {
                    Text(
                        text = "播放队列",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                val queue = state.queue
                // Rows are keyed by track id, so ids within the queue must be unique; LazyColumn
                // rejects duplicate keys. Each row gets the whole queue and its index, then draws
                // through QueueItemContent with the item scope.
                itemsIndexed(queue, key = { _, track -> track.id }) { index, _ ->
                    QueueItemContent(
                        items = queue,
                        onTrackClick = onTrackClick,
                        state = state,
                        accent = MaterialTheme.colorScheme.primary,
                    )(this, index)
                }
                item {
                    Spacer(modifier = Modifier.height(8.dp))
                }
            }
        }
    }
}

/**
 * Parses the main and translation LRC texts, then pairs them by exact timestamp. With no timed
 * main lines the result is empty, whatever the translation holds. For a main line at 12000 "Hello"
 * and a translation line at 12000 "Bonjour", the result is one line whose translation is
 * "Bonjour".
 */
fun buildLyricLines(track: Track): List<DisplayLyricLine> {
    val lyricLines = parseLrc(track.lyricsLrc)
    if (lyricLines.isEmpty()) {
        return emptyList()
    }
    // associate keeps the last entry for a repeated timestamp. A translation that is blank, or
    // identical to the main text, is dropped, so the same line never shows twice.
    val translationByTime = parseLrc(track.lyricsTranslationLrc).associate { it.timeMs to it.text }
    return lyricLines.map { line ->
        DisplayLyricLine(
            timeMs = line.timeMs,
            text = line.text,
            translation = translationByTime[line.timeMs]?.takeIf { it.isNotBlank() && it != line.text },
        )
    }
}

/**
 * Carriage returns are removed first so that CRLF files split cleanly. Lines without a time tag
 * are dropped, as are lines whose text is blank once every tag is removed. A line with several
 * tags, such as "[00:10.00][01:20.00]Chorus", yields one entry per tag with the same text. The
 * final sort is stable, so entries with equal times keep their source order.
 */
private fun parseLrc(source: String): List<LrcLine> = source
    .replace("\r", "")
    .lineSequence()
    .flatMap { line ->
        val timestamps = TimestampRegex.findAll(line).toList()
        if (timestamps.isEmpty()) {
            emptySequence()
        } else {
            val text = line.replace(TimestampRegex, "").trim()
            if (text.isBlank()) {
                emptySequence()
            } else {
                timestamps.asSequence().mapNotNull { match ->
                    val minutes = match.groupValues[1].toLongOrNull() ?: return@mapNotNull null
                    val seconds = match.groupValues[2].toLongOrNull() ?: return@mapNotNull null
                    // A seconds field of 60 to 99 fits the two-digit pattern but is rejected, so
                    // only that tag is skipped; the other tags on the line still produce entries.
                    // Minutes are not capped beyond the three-digit pattern, so they can reach
                    // 999.
                    if (seconds > 59) return@mapNotNull null
                    val fraction = match.groupValues[3]
                    LrcLine(
                        timeMs = minutes * 60_000 + seconds * 1_000 + fractionToMilliseconds(fraction),
                        text = text,
                    )
                }
            }
        }
    }
    .sortedBy { it.timeMs }
    .toList()

/**
 * Scales the fraction digits by their count: one digit is tenths ("5" → 500), two digits are
 * hundredths ("45" → 450), and three digits are milliseconds ("123" → 123). An empty group means
 * no fraction and yields 0.
 */
private fun fractionToMilliseconds(value: String): Long {
    if (value.isBlank()) {
        return 0L
    }
    return when (value.length) {
        1 -> value.toLong() * 100
        2 -> value.toLong() * 10
        else -> value.take(3).toLong()
    }
}

/**
 * Returns the last line whose start time is at or before the position, or −1 when the list is
 * empty or playback is before the first line. The result is correct only for lines sorted by time,
 * as parseLrc produces them. With lines at 0, 5000 and 9000 ms, a position of 7000 gives 1.
 */
fun activeLyricIndexAt(lines: List<DisplayLyricLine>, positionMs: Long): Int {
    return lines.indexOfLast { it.timeMs <= positionMs }
}

/**
 * Negative positions clamp to 0:00. Minutes do not wrap into hours, so 3723000 ms formats as
 * "62:03", and 83450 ms as "1:23".
 */
private fun formatPosition(positionMs: Long): String {
    val totalSeconds = (positionMs / 1_000).coerceAtLeast(0)
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60
    return "%d:%02d".format(minutes, seconds)
}

// The fixed icons and the slider thumb are the capture-free lambdas of
// ComposableSingletonsNowPlayingScreenKt.
@Composable
private fun closeIcon() = ComposableSingletonsNowPlayingScreenKt.collapsePlayerIcon()

@Composable
private fun previousIcon() = ComposableSingletonsNowPlayingScreenKt.previousTrackIcon()

@Composable
private fun nextIcon() = ComposableSingletonsNowPlayingScreenKt.nextTrackIcon()

/**
 * Forwards the slider state to the shared thumb, so the thumb can react to the slider's current
 * value and interaction.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun sliderThumb(state: SliderState) = ComposableSingletonsNowPlayingScreenKt.progressThumb(state)

@Composable
internal fun rememberMotionDuration(): Int {
    return remember {
        if (ValueAnimator.areAnimatorsEnabled()) 220 else 0
    }
}
