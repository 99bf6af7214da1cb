/*
 * Reusable composable lambdas for the library screen: brand and section headers, an empty-video
 * message, a label, icons and a retry label. Each is created once on first access through the
 * default synchronized lazy delegate and then returned as the same instance, so the lambdas passed
 * into lazy list items, slots and buttons stay stable. Colors and typography are read from
 * MaterialTheme inside each lambda when it composes, so they follow the theme in effect then, not
 * at creation.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldenia.music.ui.theme.secondaryText

object ComposableSingletonsLibraryScreenKt {
    /**
     * The receiver is LazyItemScope so this can be passed straight as the content of a lazy list
     * item; BrandHeader is called with no arguments.
     */
    internal val brandHeaderItem: @Composable (LazyItemScope.() -> Unit) by lazy<@Composable LazyItemScope.() -> Unit> {
        @Composable
        fun LazyItemScope.() {
            BrandHeader()
        }
    }

    /**
     * Unlike the other section headers, this one passes no padding modifier.
     */
    internal val videoSectionHeaderItem: @Composable (LazyItemScope.() -> Unit) by lazy<@Composable LazyItemScope.() -> Unit> {
        @Composable
        fun LazyItemScope.() {
            SectionHeader("影像作品", "MV、现场与音乐影像")
        }
    }

    internal val emptyVideosTextItem: @Composable (LazyItemScope.() -> Unit) by lazy<@Composable LazyItemScope.() -> Unit> {
        @Composable
        fun LazyItemScope.() {
            // Read during composition, so the secondaryText color follows theme changes.
            val colorScheme = MaterialTheme.colorScheme
            Text(
                "暂时没有可播放的影像",
                modifier = Modifier.padding(vertical = 32.dp),
                color = colorScheme.secondaryText
            )
        }
    }

    /**
     * Same header as brandHeaderItem, but with 20dp horizontal and 18dp vertical padding.
     */
    internal val brandHeaderPaddedItem: @Composable (LazyItemScope.() -> Unit) by lazy<@Composable LazyItemScope.() -> Unit> {
        @Composable
        fun LazyItemScope.() {
            BrandHeader(Modifier.padding(horizontal = 20.dp, vertical = 18.dp))
        }
    }

    /**
     * The 20dp horizontal padding matches brandHeaderPaddedItem, so these headers line up with it.
     */
    internal val newAlbumsSectionHeaderItem: @Composable (LazyItemScope.() -> Unit) by lazy<@Composable LazyItemScope.() -> Unit> {
        @Composable
        fun LazyItemScope.() {
            SectionHeader("新专辑", "沿着时间，听见新的作品", Modifier.padding(horizontal = 20.dp))
        }
    }

    internal val collaboratorsSectionHeaderItem: @Composable (LazyItemScope.() -> Unit) by lazy<@Composable LazyItemScope.() -> Unit> {
        @Composable
        fun LazyItemScope.() {
            SectionHeader("合作音乐人", "一起完成这些声音的人", Modifier.padding(horizontal = 20.dp))
        }
    }

    internal val todayListenSectionHeaderItem: @Composable (LazyItemScope.() -> Unit) by lazy<@Composable LazyItemScope.() -> Unit> {
        @Composable
        fun LazyItemScope.() {
            SectionHeader("今日聆听", "从 Evan Lake 的作品中继续播放", Modifier.padding(horizontal = 20.dp))
        }
    }

    /**
     * Styled with labelLarge in the primary color, with 10dp by 7dp of inner padding.
     */
    internal val latestAlbumsLabel: @Composable (() -> Unit) by lazy<@Composable () -> Unit> {
        @Composable
        fun() {
            val labelStyle = MaterialTheme.typography.labelLarge
            val primary = MaterialTheme.colorScheme.primary
            Text(
                "最新作品",
                modifier = Modifier.padding(horizontal = 10.dp, vertical = 7.dp),
                color = primary,
                style = labelStyle
            )
        }
    }

    /**
     * The content description is read by accessibility services; the icon is fixed at 34dp and
     * tinted onSurface.
     */
    internal val playLatestAlbumIcon: @Composable (() -> Unit) by lazy<@Composable () -> Unit> {
        @Composable
        fun() {
            val onSurface = MaterialTheme.colorScheme.onSurface
            Icon(
                imageVector = Icons.Rounded.PlayArrow,
                contentDescription = "播放最新专辑",
                modifier = Modifier.size(34.dp),
                tint = onSurface
            )
        }
    }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts so that it still points backward.
     */
    internal val backArrowIcon: @Composable (() -> Unit) by lazy<@Composable () -> Unit> {
        @Composable
        fun() {
            Icon(
                imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                contentDescription = "返回专辑列表",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    /**
     * Tinted primary to match the back arrow.
     */
    internal val shareIcon: @Composable (() -> Unit) by lazy<@Composable () -> Unit> {
        @Composable
        fun() {
            Icon(
                imageVector = Icons.Rounded.Share,
                contentDescription = "分享专辑",
                tint = MaterialTheme.colorScheme.primary
            )
        }
    }

    // Content of the retry TextButton.
    internal val retryTextButtonLabel: @Composable (RowScope.() -> Unit) by lazy<@Composable RowScope.() -> Unit> {
        // The RowScope receiver matches the content lambda type of a Material 3 button.
        @Composable
        fun RowScope.() {
            Text("重试")
        }
    }
}
