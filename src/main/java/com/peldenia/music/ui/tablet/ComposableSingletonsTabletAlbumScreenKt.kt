/*
 * Holds one composable icon lambda as an object-level value, so every read returns the same
 * instance.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Shared composable lambdas used by TabletAlbumScreen.
object ComposableSingletonsTabletAlbumScreenKt {
    /**
     * The tint is read from MaterialTheme at composition, so it follows the enclosing theme.
     */
    internal val shareAlbumIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Share,
            contentDescription = "\u5206\u4eab\u4e13\u8f91",
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
