/*
 * Keeps two composable lambdas as object-level values, each drawing one skip icon tinted with the
 * theme's primary color. Because they are created once, every read returns the same instance.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Shared composable lambdas used by TabletNowPlayingPanel.
object ComposableSingletonsTabletNowPlayingPanelKt {
    /**
     * This is the previous-track icon. Its tint is resolved from MaterialTheme wherever it is
     * composed.
     */
    internal val previousTrackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SkipPrevious,
            contentDescription = "\u4e0a\u4e00\u9996",
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Mirrors the lambda above, with the SkipNext icon and its own description.
     */
    internal val nextTrackIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.SkipNext,
            contentDescription = "\u4e0b\u4e00\u9996",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
