/*
 * Keeps three composable lambdas as object-level values that are created once and hold no state.
 * One is row content that pairs a play icon with a label. The other two are lazy-list item
 * contents that each pass a fixed message to EmptyCollectionMessage.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by TabletCollectionScreen.
object ComposableSingletonsTabletCollectionScreenKt {
    /**
     * The RowScope receiver means this content must be placed inside a Row-based slot. The null
     * content description leaves the icon out of accessibility, so the padded text is the only
     * label.
     */
    internal val playAllFavoritesContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.PlayArrow, contentDescription = null)
        Text(
            "\u64ad\u653e\u5168\u90e8\u6536\u85cf",
            modifier = Modifier.padding(start = 6.dp)
        )
    }

    /**
     * The LazyItemScope receiver lets this lambda be used directly as a lazy-list item's content.
     */
    internal val noFavoritesItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCollectionMessage("\u8fd8\u6ca1\u6709\u6536\u85cf\u6b4c\u66f2")
    }

    /**
     * Same shape as the item above; only the message string differs.
     */
    internal val noDownloadsItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCollectionMessage("\u8fd8\u6ca1\u6709\u4e0b\u8f7d\u6b4c\u66f2")
    }
}
