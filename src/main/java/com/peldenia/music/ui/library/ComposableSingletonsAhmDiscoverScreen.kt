/*
 * Holds fixed pieces of composable content for a discover screen: a retry label, a refresh icon
 * and a view-album button body. Each is a val on one object, so it is created once and every
 * caller shares that lambda instance.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAhmDiscoverScreenKt {
    /**
     * The RowScope receiver means this can only be invoked inside a row-scoped content slot.
     */
    internal val retryLabel: @Composable RowScope.() -> Unit = { Text(text = "重试") }

    /**
     * Tinted with the current MaterialTheme's onSurfaceVariant colour; its content description is
     * the only accessible label, since the icon carries no text.
     */
    internal val reshuffleTodayIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Refresh,
            contentDescription = "换一组今日歌曲",
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * The arrow has a null content description, so screen readers announce only the text; an 8 dp
     * spacer separates the text from the 18 dp icon.
     */
    internal val viewAlbumButtonContent: @Composable RowScope.() -> Unit = {
        Text("查看专辑")
        Spacer(Modifier.width(8.dp))
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }
}
