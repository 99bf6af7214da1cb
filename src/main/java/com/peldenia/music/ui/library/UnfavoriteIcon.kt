/*
 * Draws a filled heart for one track in the theme's onSurfaceVariant color. Its content
 * description embeds the track title for accessibility services.
 */
package com.peldenia.music.ui.library

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.peldenia.music.model.TrackSummary

internal class UnfavoriteIcon(
    private val track: TrackSummary
) {
    /**
     * Because invoke emits an Icon, it may only be called from a composable context.
     */
    @Composable
    fun invoke() {
        Icon(
            imageVector = Icons.Rounded.Favorite,
            contentDescription = "取消收藏《${track.title}》",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
