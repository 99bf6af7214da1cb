/*
 * Draws a blurred, slowly pulsing glow from the track artwork with two colour gradients on top.
 * ambientGlowProfile turns the playing and prominent flags into an AmbientGlowProfile. AmbientGlow
 * remembers that profile and feeds its numbers into two infinite transitions, one for alpha and
 * one for sideways drift. The same animated alpha fades both the artwork and the gradient canvas,
 * so they pulse together.
 */
package com.peldenia.music.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Picks the glow's opacity range and drift. Every case shares the 6 s period and the 1.08 canvas
 * scale, so only alpha and drift differ.
 */
internal fun ambientGlowProfile(
    isPlaying: Boolean,
    prominent: Boolean,
): AmbientGlowProfile {
    // When paused, min and max alpha are equal and drift is zero, so the glow holds at one
    // opacity.
    if (!isPlaying) {
        val alpha = if (prominent) 0.17f else 0.075f
        return AmbientGlowProfile(
            minAlpha = alpha,
            maxAlpha = alpha,
            durationMillis = 6_000,
            canvasScale = 1.08f,
            horizontalDriftFraction = 0f,
        )
    }
    // Playing widens the range into a pulse, for example 0.20 to 0.38 when prominent against 0.07
    // to 0.16 otherwise.
    return if (prominent) {
        AmbientGlowProfile(
            minAlpha = 0.20f,
            maxAlpha = 0.38f,
            durationMillis = 6_000,
            canvasScale = 1.08f,
            horizontalDriftFraction = 0.025f,
        )
    } else {
        AmbientGlowProfile(
            minAlpha = 0.07f,
            maxAlpha = 0.16f,
            durationMillis = 6_000,
            canvasScale = 1.08f,
            horizontalDriftFraction = 0.025f,
        )
    }
}

@Composable
internal fun AmbientGlow(
    artworkUrl: String?,
    isPlaying: Boolean,
    prominent: Boolean,
    modifier: Modifier = Modifier,
) {
    // Keyed on both flags, so a new profile is built only when one of them changes.
    val profile = remember(isPlaying, prominent) {
        ambientGlowProfile(isPlaying = isPlaying, prominent = prominent)
    }
    // Also true when system animator effects are off. In that case the alpha target equals its
    // start, so alpha stays at minAlpha.
    val animationReduced = !ValueAnimator.areAnimatorsEnabled() || !isPlaying
    val transition = rememberInfiniteTransition(label = "ambient-glow")
    val alpha by transition.animateFloat(
        initialValue = profile.minAlpha,
        targetValue = if (animationReduced) profile.minAlpha else profile.maxAlpha,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = profile.durationMillis,
                easing = FastOutSlowInEasing,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ambient-glow-alpha",
    )
    // Its cycle is 1.2 s longer than the alpha cycle (7.2 s against 6 s), so the pulse and the
    // sway fall out of step instead of repeating together.
    val drift by transition.animateFloat(
        initialValue = -profile.horizontalDriftFraction,
        targetValue = if (animationReduced) 0f else profile.horizontalDriftFraction,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = profile.durationMillis + 1_200,
                easing = FastOutSlowInEasing,
            ),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "ambient-glow-drift",
    )

    Box(
        modifier = modifier
            .fillMaxSize()
            .clipToBounds(),
        contentAlignment = Alignment.TopStart,
    ) {
        // With no usable artwork, only the gradient canvas shows.
        if (!artworkUrl.isNullOrBlank()) {
            // Scaled beyond the box and cropped by clipToBounds, so the blurred edges fall outside
            // the visible area. Its opacity is a share of the pulse, e.g. 0.38 × 0.72 ≈ 0.27 at
            // the prominent peak.
            AsyncImage(
                model = artworkUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .scale(if (prominent) 1.20f else 1.12f)
                    .blur(if (prominent) 92.dp else 110.dp)
                    .alpha(alpha * if (prominent) 0.72f else 0.48f),
                contentScale = ContentScale.Crop,
            )
        }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // Scaling by 1.08 adds 4% of width on each side, which exceeds the 2.5% drift.
                    // A sideways shift therefore leaves no bare strip; on a 400 px layer it moves
                    // at most 10 px each way.
                    scaleX = profile.canvasScale
                    scaleY = profile.canvasScale
                    // Drift is a fraction of the layer width.
                    translationX = size.width * drift
                }
                .alpha(alpha),
        ) {
        // Transparent at the top and growing denser toward the bottom edge.
        drawRect(
            brush = Brush.verticalGradient(
                0f to Color.Transparent,
                0.48f to Color(0x089CB8FF),
                0.78f to Color(0xA09CB8FF),
                1f to Color(0xE0FF5C50),
            ),
        )
        // Tints the left and right edges while leaving the middle band, from 42% to 68%, clear.
        drawRect(
            brush = Brush.horizontalGradient(
                0f to Color(0x7A9CB8FF),
                0.42f to Color.Transparent,
                0.68f to Color.Transparent,
                1f to Color(0x8AFF5C50),
            ),
        )
        }
    }
}
