/*
 * Holds the alpha range, period, canvas scale and drift that AmbientGlow animates.
 */
package com.peldenia.music.ui

internal data class AmbientGlowProfile(
    val minAlpha: Float,
    val maxAlpha: Float,
    val durationMillis: Int,
    val canvasScale: Float,
    val horizontalDriftFraction: Float,
)
