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

    private val searchFavoritesLabel = @Composable { Text("搜索收藏") }

    private val noMatchMessage = @Composable { _: LazyItemScope ->
        Text("没有匹配的收藏，试试其他关键词。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }

    private val removeOnlyHint = @Composable {
        // This hint and deleteOnlyHint describe opposite scopes. Removing a favorite keeps the
        // downloaded file, and deleting the file keeps the favorite.
        Text("只从收藏中移除，已下载的本地文件会保留。")
    }

    private val cancelFavoriteLabel = @Composable { _: RowScope -> Text("取消收藏") }

    private val keepLabel = @Composable { _: RowScope -> Text("保留") }

    /**
     * This divider has the same body as secondDivider but is its own lambda. Each list position
     * keeps a distinct group.
     */
    private val firstDivider = @Composable { _: LazyItemScope -> HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }

    private val settingsRow = @Composable { _: LazyItemScope ->
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column all the width the button leaves free. The button
            // then stays at the row's end however long the two labels are.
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

    private val versionLabel = @Composable { _: LazyItemScope ->
        Text(
            text = "AHM 2.0.6",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    /**
     * This is the only icon here with a content description, because it has no text beside it to
     * name the action.
     */
    private val backIcon = @Composable { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回我的") }

    private val playOfflineLabel = @Composable { _: RowScope ->
        Icon(Icons.Rounded.PlayArrow, null)
        Text("播放离线音乐")
    }

    private val retryAllLabel = @Composable { _: RowScope ->
        Icon(Icons.Rounded.Refresh, null)
        Text("全部重试")
    }

    private val clearIncompleteLabel = @Composable { _: RowScope -> Text("清除未完成任务") }

    private val deleteFileLabel = @Composable { _: RowScope -> Text("删除文件") }

    private val retryLabel = @Composable { _: RowScope -> Text("重试") }

    private val deleteOnlyHint = @Composable {
        Text("只删除这台设备上的音频文件，收藏保持不变。播放可能转为在线；没有网络时可稍后重试或重新下载。")
    }

    private val deleteLocalLabel = @Composable { _: RowScope -> Text("删除本地文件") }

    private val keepFileLabel = @Composable { _: RowScope -> Text("保留文件") }

    /**
     * The JVM getter name keeps the group key the lambda it returns once had, with a leading minus
     * written as an underscore. Key -1131407548 gives getLambda$_1131407548$app and key 690523790
     * gives getLambda$690523790$app.
     */
    @get:JvmName("getLambda\$_1131407548\$app")
    val lambda1: @Composable (LazyItemScope) -> Unit
        get() = libraryTitle

    @get:JvmName("getLambda\$_1440314426\$app")
    val lambda2: @Composable () -> Unit
        get() = searchFavoritesLabel

    @get:JvmName("getLambda\$690523790\$app")
    val lambda3: @Composable (LazyItemScope) -> Unit
        get() = noMatchMessage

    @get:JvmName("getLambda\$1575982347\$app")
    val lambda4: @Composable () -> Unit
        get() = removeOnlyHint

    @get:JvmName("getLambda\$1777495683\$app")
    val lambda5: @Composable (RowScope) -> Unit
        get() = cancelFavoriteLabel

    @get:JvmName("getLambda\$2061481221\$app")
    val lambda6: @Composable (RowScope) -> Unit
        get() = keepLabel

    @get:JvmName("getLambda\$_1663537848\$app")
    val lambda7: @Composable (LazyItemScope) -> Unit
        get() = firstDivider

    @get:JvmName("getLambda\$_736783095\$app")
    val lambda8: @Composable (LazyItemScope) -> Unit
        get() = settingsRow

    @get:JvmName("getLambda\$189971658\$app")
    val lambda9: @Composable (LazyItemScope) -> Unit
        get() = secondDivider

    @get:JvmName("getLambda\$1116726411\$app")
    val lambda10: @Composable (LazyItemScope) -> Unit
        get() = libraryDescription

    @get:JvmName("getLambda\$2043481164\$app")
    val lambda11: @Composable (LazyItemScope) -> Unit
        get() = versionLabel

    @get:JvmName("getLambda\$_386198973\$app")
    val lambda12: @Composable () -> Unit
        get() = backIcon

    @get:JvmName("getLambda\$_1669096428\$app")
    val lambda13: @Composable (RowScope) -> Unit
        get() = playOfflineLabel

    @get:JvmName("getLambda\$_1415535\$app")
    val lambda14: @Composable (RowScope) -> Unit
        get() = retryAllLabel

    @get:JvmName("getLambda\$1012874362\$app")
    val lambda15: @Composable (RowScope) -> Unit
        get() = clearIncompleteLabel

    @get:JvmName("getLambda\$_1856062731\$app")
    val lambda16: @Composable (RowScope) -> Unit
        get() = deleteFileLabel

    @get:JvmName("getLambda\$1422075834\$app")
    val lambda17: @Composable (RowScope) -> Unit
        get() = retryLabel

    @get:JvmName("getLambda\$961146828\$app")
    val lambda18: @Composable () -> Unit
        get() = deleteOnlyHint

    @get:JvmName("getLambda\$1825787204\$app")
    val lambda19: @Composable (RowScope) -> Unit
        get() = deleteLocalLabel

    @get:JvmName("getLambda\$550863558\$app")
    val lambda20: @Composable (RowScope) -> Unit
        get() = keepFileLabel
}
