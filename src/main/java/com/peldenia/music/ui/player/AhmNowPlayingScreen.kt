/*
 * Draws the full-screen now-playing player in one of three skins, each with its own palette,
 * blurred backdrop and centrepiece. The main composable keeps the skin, the open overlay, the
 * artwork-or-lyrics toggle and the share flag in saveable state. It builds the palette from the
 * skin and, for the adaptive skin, from the mean colour of a small cached cover bitmap. It then
 * overrides the Material colour scheme so the shared reading controls draw in that palette. The
 * layout is either two columns or one, chosen from the window's constraints. Queue, related
 * content and skins open as bottom sheets drawn on top, one at a time, and back closes a sheet
 * before it closes the player.
 */
package com.peldenia.music.ui.player

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import coil.compose.AsyncImage
import com.peldenia.music.artwork.cachedArtworkBitmap
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.playback.AudioReactiveMeter
import com.peldenia.music.playback.PlayerState
import com.peldenia.music.ui.AmbientGlow
import com.peldenia.music.ui.share.ShareOptionsSheet
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** The overlays the player opens over itself; only one shows at a time. */
private enum class PlayerOverlay { None, Queue, Related, Skins }

/**
 * Fixed skins keep their own colours. The adaptive skin takes its colours from the cover, and
 * until the cover has loaded (or without one) from the app's primary blue.
 */
internal fun playerPalette(skin: PlayerSkin, coverColor: Color?): PlayerPalette = when (skin) {
    // The lowest ambient alpha of the three skins (0.12, against 0.55 and 0.32), so the blurred
    // cover behind the record stays faint.
    PlayerSkin.Obsidian -> PlayerPalette(
        background = Color(0xFF09090B),
        surface = Color(0xFF17171B),
        accent = Color(0xFFFF5C50),
        onAccent = Color.White,
        ambientAlpha = 0.12f,
    )
    // The highest ambient alpha. PlayerBackdrop also gives this skin the lighter 12 dp blur, so
    // the cover shows through most strongly here.
    PlayerSkin.Space -> PlayerPalette(
        background = Color(0xFF05070D),
        surface = Color(0xFF10151F),
        accent = Color(0xFF9CB8FF),
        onAccent = Color(0xFF0B1530),
        ambientAlpha = 0.55f,
    )
    // Every colour comes from one base by blending. The accent moves 35% towards white, the
    // surface 72% towards black and the background 86% towards black, so all of them keep the
    // base's hue.
    PlayerSkin.Adaptive -> {
        // coverColor stays null until the effect in AhmNowPlayingScreen has loaded a bitmap, and
        // it is also null when no bitmap came back.
        val base = coverColor ?: Color(0xFF9CB8FF)
        val accent = lerp(base, Color.White, 0.35f)
        // onAccent is black or white, chosen by the accent's luminance. A pure white base stays
        // white after the blend, with luminance 1 > 0.5, so text on it is black. A pure black base
        // gives a grey accent whose luminance is well under 0.5, so text on it is white.
        PlayerPalette(
            background = lerp(base, Color.Black, 0.86f),
            surface = lerp(base, Color.Black, 0.72f),
            accent = accent,
            onAccent = if (accent.luminance() > 0.5f) Color.Black else Color.White,
            ambientAlpha = 0.32f,
        )
    }
}

/** The mean colour of the cover's pixels, so a mostly red cover gives a red palette. */
internal fun averageCoverColor(bitmap: Bitmap): Color {
    // Holds width × height packed ARGB ints. Passing the width as the stride packs the rows with
    // no gaps.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // A bitmap with zero width or height gives an empty array, and returning here avoids dividing
    // by zero below.
    if (pixels.isEmpty()) return Color.Gray
    // Long sums, because each channel adds up to 255 per pixel and an Int total would overflow
    // beyond about 8.4 million pixels.
    var red = 0L
    var green = 0L
    var blue = 0L
    // Each pixel is 0xAARRGGBB. Shifting and masking pulls out one 8-bit channel. Alpha is never
    // read, so transparent pixels still count with their stored colour.
    pixels.forEach { pixel ->
        red += (pixel shr 16) and 0xFF
        green += (pixel shr 8) and 0xFF
        blue += pixel and 0xFF
    }
    // Integer division truncates: for example, red sums of 510 over 4 pixels give 127. Each
    // channel is therefore within 0–255, and this Int overload of Color makes the result opaque.
    return Color(
        red = (red / pixels.size).toInt(),
        green = (green / pixels.size).toInt(),
        blue = (blue / pixels.size).toInt(),
    )
}

/**
 * The skinned player. The skin sets the stage (record, cover or sound ring) and the palette the
 * shared reading controls are drawn with. On narrow portrait windows the identity row's artwork
 * toggles between the stage and the lyrics; wide windows show both side by side.
 */
@Composable
internal fun AhmNowPlayingScreen(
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
    downloadStatus: SongDownloadStatus?,
    downloadProgress: Int?,
    onDownload: (() -> Unit)?,
    onRemoveDownload: (() -> Unit)?,
    isFavorite: Boolean,
    onToggleFavorite: (() -> Unit)?,
    onShareLink: (() -> Unit)?,
    onSharePoster: (() -> Unit)?,
    relatedTracks: List<TrackSummary>,
    onRelatedTrackClick: (TrackSummary) -> Unit,
    relatedVideos: List<VideoSummary>,
    onVideoClick: (VideoSummary) -> Unit,
    modifier: Modifier = Modifier,
    onToggleAccompaniment: () -> Unit,
) {
    // As in the legacy player, nothing (not even the back handler) is composed without a track.
    val track = state.currentTrack ?: return
    // Drives the enter animation. When it is 0, the exit also drops to 0 ms. Otherwise the exit
    // uses its own fixed 160 ms.
    val motionDurationMillis = rememberMotionDuration()
    // These four values go into saved instance state, so the chosen skin, the open sheet, the
    // toggle and the share sheet survive recreation.
    var skin by rememberSaveable { mutableStateOf(PlayerSkin.Obsidian) }
    var overlay by rememberSaveable { mutableStateOf(PlayerOverlay.None) }
    var artworkExpanded by rememberSaveable { mutableStateOf(true) }
    var sharing by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Keyed on the cover URL, so a new track resets the colour to null at once. The adaptive
    // palette then uses the fallback base until the new colour arrives.
    var coverColor by remember(track.coverUrl) { mutableStateOf<Color?>(null) }
    // The bitmap is loaded only while the adaptive skin is chosen. Switching away removes the
    // effect and cancels any load still running, but the colour already stored stays remembered
    // for this cover.
    if (skin == PlayerSkin.Adaptive) {
        LaunchedEffect(track.coverUrl) {
            // A null bitmap stores null, which keeps the fallback base in playerPalette.
            coverColor = cachedArtworkBitmap(context, track.coverUrl, 48)?.let(::averageCoverColor)
        }
    }
    // Recomputed on every recomposition. It only blends a few colours.
    val palette = playerPalette(skin, coverColor)

    // Back closes an open overlay first and only then collapses the player. Composed only while
    // the player shows, so that it is the latest handler and is asked before those behind it.
    if (isVisible) {
        BackHandler {
            if (overlay != PlayerOverlay.None) overlay = PlayerOverlay.None else onDismiss()
        }
    }

    // Enter fades in and slides up from an eighth of the height over the motion duration. Exit is
    // quicker and shorter, sliding a tenth of the height.
    AnimatedVisibility(
        visible = isVisible,
        modifier = modifier.fillMaxSize(),
        enter = fadeIn(tween(motionDurationMillis)) +
            slideInVertically(tween(motionDurationMillis)) { fullHeight -> fullHeight / 8 },
        exit = fadeOut(tween(if (motionDurationMillis == 0) 0 else 160)) +
            slideOutVertically(tween(if (motionDurationMillis == 0) 0 else 160)) { fullHeight -> fullHeight / 10 },
    ) {
        // The reading controls draw with the theme's colours, so the skin's palette replaces them.
        MaterialTheme(
            colorScheme = MaterialTheme.colorScheme.copy(
                primary = palette.accent,
                onPrimary = palette.onAccent,
                primaryContainer = palette.accent.copy(alpha = 0.22f),
                background = palette.background,
                surface = palette.surface,
                onSurface = Color.White,
            ),
        ) {
            // White becomes the default content colour for everything below, matching the
            // onSurface set in the scheme above.
            CompositionLocalProvider(LocalContentColor provides Color.White) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("now-playing")
                        .background(palette.background),
                ) {
                    // Composed first in the Box so it sits beneath both the layout and any overlay
                    // sheet.
                    PlayerBackdrop(skin = skin, track = track, isPlaying = state.isPlaying, palette = palette)
                    // Only the foreground is inset away from system bars and cutouts. The backdrop
                    // outside this box still reaches the screen edges.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing),
                    ) {
                        // The same split as the legacy player: two columns unless the window is
                        // narrow and portrait.
                        val wide = !(maxWidth < 720.dp && maxWidth <= maxHeight)
                        // A height under 640 dp asks the transport for its compact form. The wide
                        // check above gives, for example: 400×800 dp, narrow and portrait, gets
                        // one column; 700×400 dp landscape gets two; 800×1200 dp gets two because
                        // its width reaches 720 dp.
                        val compact = maxHeight < 640.dp
                        // Held as lambdas so the two layouts below can place the same top bar and
                        // controls in different parents.
                        val topBar = @Composable {
                            PlayerTopBar(
                                queueSize = state.queue.size,
                                onCollapse = onDismiss,
                                onQueue = { overlay = PlayerOverlay.Queue },
                                onSkins = { overlay = PlayerOverlay.Skins },
                            )
                        }
                        // showArtwork is false in the two-column layout, where the stage and the
                        // lyrics are both already on screen.
                        val controls = @Composable { showArtwork: Boolean ->
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // Tapping the artwork flips artworkExpanded. In the one-column
                                // layout this swaps the stage for the lyrics.
                                ReadingIdentity(
                                    track = track,
                                    favorite = isFavorite,
                                    onFavorite = onToggleFavorite,
                                    expanded = artworkExpanded,
                                    onArtwork = { artworkExpanded = !artworkExpanded },
                                    showArtwork = showArtwork,
                                )
                                // Receives the raw callbacks unchanged. compact comes from the
                                // height check above.
                                ReadingTransport(
                                    state = state,
                                    onToggle = onToggle,
                                    onPrevious = onPrevious,
                                    onNext = onNext,
                                    onSeek = onSeek,
                                    onShuffle = onToggleShuffle,
                                    onRepeat = onCycleRepeat,
                                    compact = compact,
                                )
                                // onRelated is null when both related lists are empty, so
                                // ReadingUtilities can tell that there is nothing to open.
                                ReadingUtilities(
                                    state = state,
                                    downloadStatus = downloadStatus,
                                    progress = downloadProgress,
                                    onDownload = onDownload,
                                    onRemoveDownload = onRemoveDownload,
                                    onShare = { sharing = true },
                                    onRelated = if (relatedTracks.isNotEmpty() || relatedVideos.isNotEmpty()) {
                                        { overlay = PlayerOverlay.Related }
                                    } else {
                                        null
                                    },
                                    onQueue = { overlay = PlayerOverlay.Queue },
                                    onAccompaniment = onToggleAccompaniment,
                                )
                                // A failed accompaniment switch says so here after falling back.
                                (state.sourceNotice ?: state.errorMessage)?.let { notice ->
                                    Text(
                                        text = notice,
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.White.copy(alpha = 0.62f),
                                        modifier = Modifier.testTag("player-notice"),
                                    )
                                }
                            }
                        }
                        // Two equal-weight columns: the top bar and stage on the left, the lyrics
                        // and controls on the right.
                        if (wide) {
                            Row(
                                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(28.dp),
                            ) {
                                // weight(1f) on the stage gives it all the height the top bar
                                // leaves.
                                Column(Modifier.weight(1f).fillMaxHeight()) {
                                    topBar()
                                    PlayerStage(skin, track, state.isPlaying, palette, Modifier.weight(1f).fillMaxWidth())
                                }
                                // The lyrics take the height the controls leave, so the controls
                                // sit at the bottom of the right column.
                                Column(Modifier.weight(1f).fillMaxHeight()) {
                                    PlayerLyrics(track, state.positionMs, palette.accent, Modifier.weight(1f).fillMaxWidth())
                                    controls(false)
                                }
                            }
                        } else {
                            // One column. The stage or the lyrics takes the remaining height
                            // through weight(1f), and the controls keep their natural height at
                            // the bottom.
                            Column(Modifier.fillMaxSize().padding(start = 20.dp, end = 20.dp, bottom = 12.dp)) {
                                topBar()
                                // artworkExpanded starts true, so a narrow window opens on the
                                // stage.
                                if (artworkExpanded) {
                                    PlayerStage(skin, track, state.isPlaying, palette, Modifier.weight(1f).fillMaxWidth())
                                } else {
                                    PlayerLyrics(track, state.positionMs, palette.accent, Modifier.weight(1f).fillMaxWidth())
                                }
                                controls(true)
                            }
                        }
                    }

                    // Composed after the layout inside the same Box, so the sheet draws on top of
                    // it.
                    when (overlay) {
                        // Picking a queue track closes the sheet first and then passes the track
                        // on.
                        PlayerOverlay.Queue -> PlayerSheet(palette, "queue-sheet", { overlay = PlayerOverlay.None }) {
                            queueItems(state, palette.accent, onToggleShuffle) { selected ->
                                overlay = PlayerOverlay.None
                                onQueueTrackClick(selected)
                            }
                        }
                        // Both callbacks clear the overlay before passing the selection on, as the
                        // queue does.
                        PlayerOverlay.Related -> PlayerSheet(palette, "related-content-sheet", { overlay = PlayerOverlay.None }) {
                            relatedItems(
                                tracks = relatedTracks,
                                videos = relatedVideos,
                                onTrackClick = { selected ->
                                    overlay = PlayerOverlay.None
                                    onRelatedTrackClick(selected)
                                },
                                onVideoClick = { selected ->
                                    overlay = PlayerOverlay.None
                                    onVideoClick(selected)
                                },
                            )
                        }
                        // Picking a skin leaves the sheet open, so skins can be compared live.
                        // Only the close button, a scrim tap or back closes it.
                        PlayerOverlay.Skins -> PlayerSheet(palette, "player-skin-sheet", { overlay = PlayerOverlay.None }) {
                            skinItems(current = skin, accent = palette.accent, onClose = { overlay = PlayerOverlay.None }) {
                                // Changes the palette and the stage at once. For the adaptive skin
                                // it also starts the cover-colour load above.
                                skin = it
                            }
                        }
                        PlayerOverlay.None -> Unit
                    }
                }
            }
            // Sits outside the Box but inside the overridden theme, so it draws in the palette's
            // colours. A null share callback makes that choice do nothing here.
            if (sharing) {
                ShareOptionsSheet(
                    title = "分享歌曲",
                    onShareLink = { onShareLink?.invoke() },
                    onSharePoster = { onSharePoster?.invoke() },
                    onDismiss = { sharing = false },
                )
            }
        }
    }
}

/**
 * A row at least 48 dp tall: collapse on the left, a weighted title filling the middle, then the
 * queue and skins buttons on the right.
 */
@Composable
private fun PlayerTopBar(
    queueSize: Int,
    onCollapse: () -> Unit,
    onQueue: () -> Unit,
    onSkins: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onCollapse,
            modifier = Modifier.testTag("collapse-player"),
            content = ComposableSingletonsAhmNowPlayingScreenKt.collapsePlayerIcon,
        )
        Text(
            text = "正在播放",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelLarge,
            color = Color.White.copy(alpha = 0.72f),
        )
        IconButton(onClick = onQueue, modifier = Modifier.testTag("open-queue")) {
            // The description includes the queue size, so the spoken label changes with the
            // queue's length.
            Icon(Icons.AutoMirrored.Rounded.QueueMusic, contentDescription = "播放队列，共 $queueSize 首")
        }
        IconButton(
            onClick = onSkins,
            modifier = Modifier.testTag("open-player-skins"),
            content = ComposableSingletonsAhmNowPlayingScreenKt.playerSkinsIcon,
        )
    }
}

/** The cover fills the screen behind the player, blurred, at the palette's ambient strength. */
@Composable
private fun PlayerBackdrop(skin: PlayerSkin, track: Track, isPlaying: Boolean, palette: PlayerPalette) {
    // When the target equals the initial value (any skin other than Space, or Space while paused),
    // the transition runs between two equal values and the scale holds at 1.04. Only Space while
    // playing breathes between 1.04 and 1.14 over 9 s each way.
    val breathing = rememberInfiniteTransition(label = "backdrop")
    // The immersive skin's slow depth breathing; held still while paused.
    val scale by breathing.animateFloat(
        initialValue = 1.04f,
        targetValue = if (skin == PlayerSkin.Space && isPlaying) 1.14f else 1.04f,
        animationSpec = infiniteRepeatable(tween(9_000), RepeatMode.Reverse),
        label = "backdrop-scale",
    )
    Box(Modifier.fillMaxSize()) {
        // The cover is cropped to fill the screen, scaled in its own graphics layer, blurred by 12
        // dp for Space or 56 dp otherwise, and faded to the palette's ambient alpha.
        AsyncImage(
            model = track.coverUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }
                .blur(if (skin == PlayerSkin.Space) 12.dp else 56.dp)
                .alpha(palette.ambientAlpha),
            contentScale = ContentScale.Crop,
        )
        // Only the Space skin asks for the prominent glow.
        AmbientGlow(
            artworkUrl = track.coverUrl,
            isPlaying = isPlaying,
            prominent = skin == PlayerSkin.Space,
        )
        // Darkens towards the controls so they stay readable on any cover.
        Box(
            Modifier
                .fillMaxSize()
                .background(Brush.verticalGradient(listOf(Color.Transparent, palette.background.copy(alpha = 0.9f)))),
        )
    }
}

/** The skin's centrepiece: a spinning record, the large cover, or a cover ringed by the sound. */
@Composable
private fun PlayerStage(
    skin: PlayerSkin,
    track: Track,
    isPlaying: Boolean,
    palette: PlayerPalette,
    modifier: Modifier,
) {
    // The test tag carries the skin's name, for example player-stage-Obsidian.
    BoxWithConstraints(modifier.testTag("player-stage-${skin.name}"), contentAlignment = Alignment.Center) {
        // The largest square that fits, less 16 dp. A 360×500 dp area, for example, gives a 344 dp
        // side.
        val side = min(maxWidth, maxHeight) - 16.dp
        when (skin) {
            PlayerSkin.Obsidian -> VinylStage(track, isPlaying, palette, side)
            // Space shows the plain cover, with rounded corners and a faint white border drawn in
            // the same shape.
            PlayerSkin.Space -> AsyncImage(
                model = track.coverUrl,
                contentDescription = "《${track.title}》封面",
                modifier = Modifier
                    .size(side)
                    .clip(RoundedCornerShape(18.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.16f), RoundedCornerShape(18.dp)),
                contentScale = ContentScale.Crop,
            )
            PlayerSkin.Adaptive -> SoundRingStage(track, palette, side)
        }
    }
}

@Composable
private fun VinylStage(track: Track, isPlaying: Boolean, palette: PlayerPalette, side: Dp) {
    // Keyed on the track id, so a new track starts its record at angle 0.
    val rotation = remember(track.id) { Animatable(0f) }
    // The record spins only while playing and only when the motion duration is above 0.
    val spinning = isPlaying && rememberMotionDuration() > 0
    // Relaunched whenever spinning or the track changes. When spinning turns false, the running
    // loop is cancelled with the angle left where it was, and the next launch continues from that
    // angle.
    LaunchedEffect(spinning, track.id) {
        if (!spinning) return@LaunchedEffect
        // Resumes from the angle the record stopped at. Declared infinite, so test clocks and
        // reduced-motion policies may stop it.
        val spin: suspend () -> Unit = {
            while (true) {
                // Each lap turns a full 360° from the current angle over 12 s at constant speed.
                rotation.animateTo(rotation.value + 360f, tween(12_000, easing = LinearEasing))
                // Folds the angle back into one turn without a visible jump. A record stopped at
                // 200°, for example, animates 200 → 560 and snaps to 560 % 360 = 200.
                rotation.snapTo(rotation.value % 360f)
            }
        }
        // The right-hand side of ?: runs only when no policy is in the context, because spin
        // returns Unit and never null.
        coroutineContext[InfiniteAnimationPolicy]?.onInfiniteOperation(spin) ?: spin()
    }
    // The tonearm swings onto the record while playing and lifts off when paused.
    val armAngle by animateFloatAsState(if (isPlaying) 0f else -26f, tween(600), label = "tonearm")
    // The record and the tonearm share one square. The arm's canvas comes second, so it draws over
    // the record.
    Box(Modifier.size(side)) {
        // The record fills 90% of the square. Its rotation is set in the graphics layer, so the
        // grooves and the cover label turn together.
        Box(
            Modifier
                .fillMaxSize(0.9f)
                .align(Alignment.Center)
                .graphicsLayer { rotationZ = rotation.value }
                .clip(CircleShape)
                .background(Color(0xFF060607))
                .drawBehind {
                    // Nine groove rings, from 48% of the radius up to 0.48 + 8 × 0.055 = 92%.
                    repeat(9) { groove ->
                        drawCircle(
                            color = Color.White.copy(alpha = 0.06f),
                            radius = size.minDimension / 2 * (0.48f + groove * 0.055f),
                            style = Stroke(1.dp.toPx()),
                        )
                    }
                },
        ) {
            // The label covers 42% of the record and is clipped round to match it.
            AsyncImage(
                model = track.coverUrl,
                contentDescription = "《${track.title}》封面",
                modifier = Modifier.fillMaxSize(0.42f).align(Alignment.Center).clip(CircleShape),
                contentScale = ContentScale.Crop,
            )
        }
        // transformOrigin uses the same fractions as the pivot below, so rotating swings the arm
        // around the pivot dot. The angle is 0° while playing and −26° when paused.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer {
                    transformOrigin = TransformOrigin(0.9f, 0.08f)
                    rotationZ = armAngle
                },
        ) {
            // Pivot and head positions are fractions of the canvas, so the arm scales with the
            // stage size.
            val pivot = Offset(size.width * 0.9f, size.height * 0.08f)
            val head = Offset(size.width * 0.7f, size.height * 0.6f)
            // The stroke width and dot radii scale with the smaller side, keeping the proportions
            // at any size.
            drawLine(Color(0xFFD6D6DC), pivot, head, strokeWidth = size.minDimension * 0.018f, cap = StrokeCap.Round)
            drawCircle(palette.accent, radius = size.minDimension * 0.04f, center = pivot)
            drawCircle(Color(0xFFD6D6DC), radius = size.minDimension * 0.025f, center = head)
        }
    }
}

/**
 * A clear disc with the cover at its centre and 36 spokes around it: the meter's 18 bars, mirrored
 * so the ring is symmetric, each as long as its level.
 */
@Composable
private fun SoundRingStage(track: Track, palette: PlayerPalette, side: Dp) {
    // collectAsState without an initial value works on a StateFlow. Each new list of levels
    // recomposes this stage and redraws the canvas.
    val levels by AudioReactiveMeter.levels.collectAsState()
    Box(Modifier.size(side).testTag("sound-ring"), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // The ring's radius is 33% of the smaller side. The cover on top fills 56% of the box,
            // a radius of 28%, so a tinted band shows between the two.
            val radius = size.minDimension * 0.33f
            drawCircle(palette.accent.copy(alpha = 0.10f), radius = radius)
            drawCircle(
                brush = Brush.sweepGradient(listOf(palette.accent, Color.White.copy(alpha = 0.2f), palette.accent)),
                radius = radius,
                style = Stroke(2.dp.toPx()),
            )
            // Twice as many spokes as levels, with the second half mirrored. With 18 levels,
            // spokes 0–17 use levels 0–17, spoke 18 uses 35 − 18 = 17, and spoke 35 uses level 0.
            // Spoke 0 points straight up, and with y pointing down the following spokes go
            // clockwise.
            val spokes = levels.size * 2
            for (spoke in 0 until spokes) {
                val level = levels[if (spoke < levels.size) spoke else spokes - 1 - spoke]
                val angle = 2 * PI * spoke / spokes - PI / 2
                val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
                // Spokes start 6 dp outside the ring, so they never overlap its stroke.
                val start = center + direction * (radius + 6.dp.toPx())
                // A level of 0 draws a stub 2% of the smaller side long. A level of 1 draws 15%.
                val end = start + direction * (size.minDimension * (0.02f + 0.13f * level))
                // Opacity rises over the same range, from 0.45 at level 0 to 1.0 at level 1.
                drawLine(
                    color = palette.accent.copy(alpha = 0.45f + 0.55f * level),
                    start = start,
                    end = end,
                    strokeWidth = 4.dp.toPx(),
                    cap = StrokeCap.Round,
                )
            }
        }
        // Composed after the canvas, so the cover sits over the disc's centre.
        AsyncImage(
            model = track.coverUrl,
            contentDescription = "《${track.title}》封面",
            modifier = Modifier.fillMaxSize(0.56f).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    }
}

/** Lyrics with their translations; the line of the position is highlighted and kept in view. */
@Composable
private fun PlayerLyrics(track: Track, positionMs: Long, accent: Color, modifier: Modifier) {
    // The lines are rebuilt only when the track id or either LRC text changes, not on every
    // position update.
    val lines = remember(track.id, track.lyricsLrc, track.lyricsTranslationLrc) { buildLyricLines(track) }
    // A negative index means no line is active. Then nothing scrolls and no line is marked
    // selected.
    val activeIndex = activeLyricIndexAt(lines, positionMs)
    val listState = rememberLazyListState()
    LaunchedEffect(lines, activeIndex) {
        if (activeIndex >= 0) listState.animateScrollToItem((activeIndex - 2).coerceAtLeast(0))
    }
    // With no lines, the pure-music placeholder fills the same space instead of the list.
    if (lines.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            PureMusicState()
        }
        return
    }
    LazyColumn(
        modifier = modifier.testTag("lyrics-panel"),
        state = listState,
        contentPadding = PaddingValues(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The key joins the index with the timestamp, so two lines with the same time still get
        // distinct keys.
        items(
            count = lines.size,
            key = LyricLineKey({ index, line -> "$index:${line.timeMs}" }, lines),
            contentType = LyricLineContentType(lines),
        ) { index ->
            Box(Modifier.testTag("lyric-line-$index").semantics { selected = index == activeIndex }) {
                // The selected semantics on the wrapping Box let tests and accessibility find the
                // active line.
                LyricLineContent(lines, activeIndex, accent)(this@items, index)
            }
        }
    }
}

/**
 * A bottom sheet drawn over the player in its palette; tapping the dimmed area above closes it.
 */
@Composable
private fun PlayerSheet(
    palette: PlayerPalette,
    tag: String,
    onDismiss: () -> Unit,
    content: LazyListScope.() -> Unit,
) {
    // BottomCenter places the sheet at the bottom. The scrim below it fills the whole screen.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
        // Composed before the sheet, so it lies underneath, and a tap on the dimmed area outside
        // the sheet calls onDismiss.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.6f))
                .clickable(onClick = onDismiss),
        )
        // The sheet is capped at 560 dp high, and its list scrolls inside that limit.
        Surface(
            modifier = Modifier.fillMaxWidth().heightIn(max = 560.dp).testTag(tag),
            color = palette.surface,
            contentColor = Color.White,
            shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
        ) {
            // navigationBarsPadding lifts the last items above the navigation bar.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
                contentPadding = PaddingValues(horizontal = 22.dp, vertical = 20.dp),
                content = content,
            )
        }
    }
}

/**
 * Fills the queue sheet with a heading, a shuffle toggle row, and one row per queued track.
 */
private fun LazyListScope.queueItems(
    state: PlayerState,
    accent: Color,
    onToggleShuffle: () -> Unit,
    onTrackClick: (Track) -> Unit,
) {
    item(content = ComposableSingletonsAhmNowPlayingScreenKt.queueHeading)
    // The toggle calls onToggleShuffle directly and leaves the sheet open. Its look follows
    // state.shuffleEnabled on the next recomposition.
    item {
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(50))
                .clickable(onClick = onToggleShuffle)
                .padding(horizontal = 10.dp, vertical = 8.dp)
                .testTag("queue-shuffle"),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon and the label both turn to the accent colour when shuffle is on, and to
            // dimmed white when it is off.
            CompositionLocalProvider(
                LocalContentColor provides if (state.shuffleEnabled) accent else Color.White.copy(alpha = 0.7f),
                content = ComposableSingletonsAhmNowPlayingScreenKt.shuffleIcon,
            )
            Text(
                text = if (state.shuffleEnabled) "随机播放已开启" else "随机播放",
                color = if (state.shuffleEnabled) accent else Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
    // Read once, so the key, content-type and content all index the same list.
    val queue = state.queue
    // Keys are track ids, so a queue must not hold the same id twice.
    items(
        count = queue.size,
        key = QueueItemKey({ _, track -> track.id }, queue),
        contentType = QueueItemContentType(queue),
    ) { index ->
        QueueItemContent(queue, onTrackClick, state, accent)(this, index)
    }
}

/**
 * Each section appears only when its list is non-empty. The track- and video- prefixes keep keys
 * distinct between the sections even when ids coincide.
 */
private fun LazyListScope.relatedItems(
    tracks: List<TrackSummary>,
    videos: List<VideoSummary>,
    onTrackClick: (TrackSummary) -> Unit,
    onVideoClick: (VideoSummary) -> Unit,
) {
    item(content = ComposableSingletonsAhmNowPlayingScreenKt.relatedContentHeading)
    if (tracks.isNotEmpty()) {
        item(content = ComposableSingletonsAhmNowPlayingScreenKt.relatedVersionsHeading)
        items(
            count = tracks.size,
            key = RelatedTrackItemKey({ _, track -> "track-${track.id}" }, tracks),
            contentType = RelatedTrackItemContentType(tracks),
        ) { index ->
            RelatedTrackItemContent(tracks, onTrackClick).invoke(this, index)
        }
    }
    // Videos come after tracks, each section under its own heading.
    if (videos.isNotEmpty()) {
        item(content = ComposableSingletonsAhmNowPlayingScreenKt.relatedVideosHeading)
        items(
            count = videos.size,
            key = RelatedVideoItemKey({ _, video -> "video-${video.id}" }, videos),
            contentType = RelatedVideoItemContentType(videos),
        ) { index ->
            RelatedVideoRow(videos[index], RelatedVideoClick(onVideoClick, videos[index]))
        }
    }
}

/**
 * A thumbnail 86 dp wide at 16:9 (about 48 dp tall), then a single-line title ending in an
 * ellipsis and an MV label below it.
 */
@Composable
private fun RelatedVideoRow(video: VideoSummary, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(
            model = video.coverUrl,
            contentDescription = video.title,
            modifier = Modifier.width(86.dp).aspectRatio(16f / 9f).clip(RoundedCornerShape(5.dp)),
            contentScale = ContentScale.Crop,
        )
        // weight(1f) lets the text take the width the thumbnail leaves, so long titles are cut off
        // instead of pushing the row wider.
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(
                text = video.title,
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = "MV",
                color = Color.White.copy(alpha = 0.46f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/**
 * A heading row with a close button, then one row per skin in enum order.
 */
private fun LazyListScope.skinItems(
    current: PlayerSkin,
    accent: Color,
    onClose: () -> Unit,
    onSelect: (PlayerSkin) -> Unit,
) {
    item {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "播放器皮肤",
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = onClose, content = ComposableSingletonsAhmNowPlayingScreenKt.closeSkinsIcon)
        }
    }
    // No key, so rows are identified by position. The list of entries is fixed, so those positions
    // never shift.
    items(count = PlayerSkin.entries.size) { index ->
        val skin = PlayerSkin.entries[index]
        // The chosen skin gets a tinted background, an accent title and selected semantics.
        val chosen = skin == current
        // Clipping comes before the background and the click, so the tint and the ripple follow
        // the rounded shape. Padding after clickable keeps the whole padded area tappable.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (chosen) accent.copy(alpha = 0.16f) else Color.Transparent)
                .clickable { onSelect(skin) }
                .semantics { selected = chosen }
                .padding(horizontal = 12.dp, vertical = 12.dp)
                .testTag("player-skin-${skin.name}"),
        ) {
            Text(
                text = skin.title,
                color = if (chosen) accent else Color.White,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = skin.subtitle,
                color = Color.White.copy(alpha = 0.56f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
