/*
 * Keeps three composable lambdas as object-level values. One is a refresh icon for a plain
 * composable slot. The other two are lazy-list items that each pass two fixed strings to
 * SectionHeading.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Shared composable lambdas used by TabletDiscoverScreen.
object ComposableSingletonsTabletDiscoverScreenKt {
    /**
     * This lambda takes no receiver, so any plain composable slot accepts it. Its content
     * description is the only text it supplies.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, contentDescription = "\u6362\u4e00\u6279")
    }

    /**
     * The LazyItemScope receiver ties this heading to a lazy-list item slot.
     */
    internal val recentAlbumsHeadingItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(
            "\u6700\u8fd1\u4e13\u8f91",
            "\u6309\u53d1\u5e03\u65f6\u95f4\u62b5\u8fbe"
        )
    }

    /**
     * Same shape as the heading above, with a different string pair.
     */
    internal val videosHeadingItem: @Composable LazyItemScope.() -> Unit = {
        SectionHeading(
            "\u5f71\u50cf",
            "\u97f3\u4e50\u7684\u53e6\u4e00\u79cd\u62b5\u8fbe\u65b9\u5f0f"
        )
    }
}
