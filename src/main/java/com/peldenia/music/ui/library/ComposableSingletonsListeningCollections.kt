/*
 * Holds fixed pieces of screen content for the music library, favorites and downloaded-audio
 * screens: headings, hints, button labels, dividers and a sound-settings row. Each private lambda
 * sits behind a public getter that hands back that same stored lambda. Screens pass these values
 * as content slots. Lambdas with a LazyItemScope parameter fill list items, those with a RowScope
 * parameter fill row-shaped content such as button bodies, and those with no parameter fill plain
 * slots. None of them takes caller data, so what they draw depends only on their literal strings
 * and on the MaterialTheme values where they are placed.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldenia.music.ui.player.AudioEffectsButton

// Shared, capture-free composable lambdas used by the listening collections screens.
object ComposableSingletonsListeningCollectionsKt {
    /**
     * Each lambda is built once here, so every call site shares one instance. A lambda taking a
     * LazyItemScope or RowScope serves as item or button content with that receiver.
     */
    private val libraryTitle = @Composable { _: LazyItemScope ->
        Text(
            text = "音乐库",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * With no receiver parameter, this fits slots typed as a plain composable lambda rather than
     * list item or row content.
     */
    private val searchFavoritesLabel = @Composable { Text("搜索收藏") }

    /**
     * Drawn in onSurfaceVariant so the empty-search message reads as secondary text, not as a list
     * entry.
     */
    private val noMatchMessage = @Composable { _: LazyItemScope ->
        Text("没有匹配的收藏，试试其他关键词。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    /**
     * Its text says a removed favorite keeps its downloaded local file; cancelFavoriteLabel and
     * keepLabel carry the matching remove and keep wording.
     */
    private val removeOnlyHint = @Composable {
        Text("只从收藏中移除，已下载的本地文件会保留。")
    }

    private val cancelFavoriteLabel = @Composable { _: RowScope -> Text("取消收藏") }

    private val keepLabel = @Composable { _: RowScope -> Text("保留") }

    /**
     * This divider has the same body as secondDivider but is its own lambda. Each list position
     * keeps a distinct group.
     */
    private val firstDivider = @Composable { _: LazyItemScope -> HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }

    /**
     * Puts the sound-settings heading and subtitle beside the audio effects button in one
     * full-width list item.
     */
    private val settingsRow = @Composable { _: LazyItemScope ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) is available through the Row's RowScope. The column takes all width left
            // over after the button, so long text wraps instead of pushing the button off the
            // row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("声音设置", style = MaterialTheme.typography.titleLarge)
                Text(
                    text = "均衡器与声音处理",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Placed after the weighted column, so it sits at the row's end; it receives the
            // theme's onSurface color as its argument.
            AudioEffectsButton(MaterialTheme.colorScheme.onSurface)
        }
    }

    private val secondDivider = @Composable { _: LazyItemScope -> HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }

    private val libraryDescription = @Composable { _: LazyItemScope ->
        Text(
            text = "收藏歌曲在音乐库中整理与播放；下载的音频保存在这台设备上。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The version text is a literal, so this string has to be edited by hand to change what the
     * screen shows.
     */
    private val versionLabel = @Composable { _: LazyItemScope ->
        Text(
            text = "AHM 2.0.6",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * The second argument is the icon's accessibility description, unlike the null descriptions in
     * the labels that pair an icon with text.
     */
    private val backIcon = @Composable { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回我的") }

    /**
     * The icon's description is null because the Text next to it already names the action.
     * RowScope content lays the icon and the text side by side.
     */
    private val playOfflineLabel = @Composable { _: RowScope ->
        Icon(Icons.Rounded.PlayArrow, null)
        Text("播放离线音乐")
    }

    /**
     * Same icon-then-text pattern as playOfflineLabel, with a refresh icon.
     */
    private val retryAllLabel = @Composable { _: RowScope ->
        Icon(Icons.Rounded.Refresh, null)
        Text("全部重试")
    }

    private val clearIncompleteLabel = @Composable { _: RowScope -> Text("清除未完成任务") }

    private val deleteFileLabel = @Composable { _: RowScope -> Text("删除文件") }

    private val retryLabel = @Composable { _: RowScope -> Text("重试") }

    /**
     * Its text says only the device's audio file is deleted and the favorite stays. It adds that
     * playback may switch to online and that the user can retry or download again when offline.
     */
    private val deleteOnlyHint = @Composable {
        Text("只删除这台设备上的音频文件，收藏保持不变。播放可能转为在线；没有网络时可稍后重试或重新下载。")
    }

    /**
     * deleteLocalLabel and keepFileLabel carry the delete and keep wording that matches
     * deleteOnlyHint.
     */
    private val deleteLocalLabel = @Composable { _: RowScope -> Text("删除本地文件") }

    private val keepFileLabel = @Composable { _: RowScope -> Text("保留文件") }

    /**
     * Each getter returns the stored instance instead of building a new lambda, so the content
     * argument a screen passes keeps the same identity across recompositions.
     */
    val libraryTitleContent: @Composable (LazyItemScope) -> Unit
        get() = libraryTitle

    val searchFavoritesLabelContent: @Composable () -> Unit
        get() = searchFavoritesLabel

    val noMatchMessageContent: @Composable (LazyItemScope) -> Unit
        get() = noMatchMessage

    val removeOnlyHintContent: @Composable () -> Unit
        get() = removeOnlyHint

    val cancelFavoriteLabelContent: @Composable (RowScope) -> Unit
        get() = cancelFavoriteLabel

    val keepLabelContent: @Composable (RowScope) -> Unit
        get() = keepLabel

    val firstDividerContent: @Composable (LazyItemScope) -> Unit
        get() = firstDivider

    val settingsRowContent: @Composable (LazyItemScope) -> Unit
        get() = settingsRow

    val secondDividerContent: @Composable (LazyItemScope) -> Unit
        get() = secondDivider

    val libraryDescriptionContent: @Composable (LazyItemScope) -> Unit
        get() = libraryDescription

    val versionLabelContent: @Composable (LazyItemScope) -> Unit
        get() = versionLabel

    val backIconContent: @Composable () -> Unit
        get() = backIcon

    val playOfflineLabelContent: @Composable (RowScope) -> Unit
        get() = playOfflineLabel

    val retryAllLabelContent: @Composable (RowScope) -> Unit
        get() = retryAllLabel

    val clearIncompleteLabelContent: @Composable (RowScope) -> Unit
        get() = clearIncompleteLabel

    val deleteFileLabelContent: @Composable (RowScope) -> Unit
        get() = deleteFileLabel

    val retryLabelContent: @Composable (RowScope) -> Unit
        get() = retryLabel

    val deleteOnlyHintContent: @Composable () -> Unit
        get() = deleteOnlyHint

    val deleteLocalLabelContent: @Composable (RowScope) -> Unit
        get() = deleteLocalLabel

    /**
     * The last getter follows the same rule: it returns the stored keepFileLabel lambda.
     */
    val keepFileLabelContent: @Composable (RowScope) -> Unit
        get() = keepFileLabel
}
