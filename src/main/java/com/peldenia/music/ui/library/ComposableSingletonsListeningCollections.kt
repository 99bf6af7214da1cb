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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldenia.music.ui.player.AudioEffectsButton

// Shared, capture-free composable lambdas used by the listening collections screens.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ListeningCollectionsKt` {
    /**
     * Each lambda is built once here, with a fixed group key and tracked set to false, so every
     * call site shares one instance. Compose adds a Composer and an Int of change flags to a
     * composable's parameters. That is why each one is cast to a function type two arities wider
     * than its block.
     */
    private val libraryTitle = composableLambdaInstance(-1131407548, false, @Composable { _: LazyItemScope ->
        Text(
            text = "音乐库",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Medium
        )
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    private val searchFavoritesLabel = composableLambdaInstance(-1440314426, false, @Composable { Text("搜索收藏") }) as Function2<Composer, Int, Unit>

    private val noMatchMessage = composableLambdaInstance(690523790, false, @Composable { _: LazyItemScope ->
        Text("没有匹配的收藏，试试其他关键词。", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    private val removeOnlyHint = composableLambdaInstance(1575982347, false, @Composable {
        // This hint and deleteOnlyHint describe opposite scopes. Removing a favorite keeps the
        // downloaded file, and deleting the file keeps the favorite.
        Text("只从收藏中移除，已下载的本地文件会保留。")
    }) as Function2<Composer, Int, Unit>

    private val cancelFavoriteLabel = composableLambdaInstance(1777495683, false, @Composable { _: RowScope -> Text("取消收藏") }) as Function3<RowScope, Composer, Int, Unit>

    private val keepLabel = composableLambdaInstance(2061481221, false, @Composable { _: RowScope -> Text("保留") }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * This divider has the same body as secondDivider but its own key. Each list position keeps a
     * distinct group.
     */
    private val firstDivider = composableLambdaInstance(-1663537848, false, @Composable { _: LazyItemScope -> HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }) as Function3<LazyItemScope, Composer, Int, Unit>

    private val settingsRow = composableLambdaInstance(-736783095, false, @Composable { _: LazyItemScope ->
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
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    private val secondDivider = composableLambdaInstance(189971658, false, @Composable { _: LazyItemScope -> HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant) }) as Function3<LazyItemScope, Composer, Int, Unit>

    private val libraryDescription = composableLambdaInstance(1116726411, false, @Composable { _: LazyItemScope ->
        Text(
            text = "收藏歌曲在音乐库中整理与播放；下载的音频保存在这台设备上。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    private val versionLabel = composableLambdaInstance(2043481164, false, @Composable { _: LazyItemScope ->
        Text(
            text = "AHM 2.0.6",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }) as Function3<LazyItemScope, Composer, Int, Unit>

    /**
     * This is the only icon here with a content description, because it has no text beside it to
     * name the action.
     */
    private val backIcon = composableLambdaInstance(-386198973, false, @Composable { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回我的") }) as Function2<Composer, Int, Unit>

    private val playOfflineLabel = composableLambdaInstance(-1669096428, false, @Composable { _: RowScope ->
        Icon(Icons.Rounded.PlayArrow, null)
        Text("播放离线音乐")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val retryAllLabel = composableLambdaInstance(-1415535, false, @Composable { _: RowScope ->
        Icon(Icons.Rounded.Refresh, null)
        Text("全部重试")
    }) as Function3<RowScope, Composer, Int, Unit>

    private val clearIncompleteLabel = composableLambdaInstance(1012874362, false, @Composable { _: RowScope -> Text("清除未完成任务") }) as Function3<RowScope, Composer, Int, Unit>

    private val deleteFileLabel = composableLambdaInstance(-1856062731, false, @Composable { _: RowScope -> Text("删除文件") }) as Function3<RowScope, Composer, Int, Unit>

    private val retryLabel = composableLambdaInstance(1422075834, false, @Composable { _: RowScope -> Text("重试") }) as Function3<RowScope, Composer, Int, Unit>

    private val deleteOnlyHint = composableLambdaInstance(961146828, false, @Composable {
        Text("只删除这台设备上的音频文件，收藏保持不变。播放可能转为在线；没有网络时可稍后重试或重新下载。")
    }) as Function2<Composer, Int, Unit>

    private val deleteLocalLabel = composableLambdaInstance(1825787204, false, @Composable { _: RowScope -> Text("删除本地文件") }) as Function3<RowScope, Composer, Int, Unit>

    private val keepFileLabel = composableLambdaInstance(550863558, false, @Composable { _: RowScope -> Text("保留文件") }) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The JVM getter name carries the key of the lambda it returns, with a leading minus written
     * as an underscore. Key -1131407548 gives getLambda$_1131407548$app and key 690523790 gives
     * getLambda$690523790$app. Change a key and its getter name together.
     */
    @get:JvmName("getLambda\$_1131407548\$app")
    val lambda1: Function3<LazyItemScope, Composer, Int, Unit>
        get() = libraryTitle

    @get:JvmName("getLambda\$_1440314426\$app")
    val lambda2: Function2<Composer, Int, Unit>
        get() = searchFavoritesLabel

    @get:JvmName("getLambda\$690523790\$app")
    val lambda3: Function3<LazyItemScope, Composer, Int, Unit>
        get() = noMatchMessage

    @get:JvmName("getLambda\$1575982347\$app")
    val lambda4: Function2<Composer, Int, Unit>
        get() = removeOnlyHint

    @get:JvmName("getLambda\$1777495683\$app")
    val lambda5: Function3<RowScope, Composer, Int, Unit>
        get() = cancelFavoriteLabel

    @get:JvmName("getLambda\$2061481221\$app")
    val lambda6: Function3<RowScope, Composer, Int, Unit>
        get() = keepLabel

    @get:JvmName("getLambda\$_1663537848\$app")
    val lambda7: Function3<LazyItemScope, Composer, Int, Unit>
        get() = firstDivider

    @get:JvmName("getLambda\$_736783095\$app")
    val lambda8: Function3<LazyItemScope, Composer, Int, Unit>
        get() = settingsRow

    @get:JvmName("getLambda\$189971658\$app")
    val lambda9: Function3<LazyItemScope, Composer, Int, Unit>
        get() = secondDivider

    @get:JvmName("getLambda\$1116726411\$app")
    val lambda10: Function3<LazyItemScope, Composer, Int, Unit>
        get() = libraryDescription

    @get:JvmName("getLambda\$2043481164\$app")
    val lambda11: Function3<LazyItemScope, Composer, Int, Unit>
        get() = versionLabel

    @get:JvmName("getLambda\$_386198973\$app")
    val lambda12: Function2<Composer, Int, Unit>
        get() = backIcon

    @get:JvmName("getLambda\$_1669096428\$app")
    val lambda13: Function3<RowScope, Composer, Int, Unit>
        get() = playOfflineLabel

    @get:JvmName("getLambda\$_1415535\$app")
    val lambda14: Function3<RowScope, Composer, Int, Unit>
        get() = retryAllLabel

    @get:JvmName("getLambda\$1012874362\$app")
    val lambda15: Function3<RowScope, Composer, Int, Unit>
        get() = clearIncompleteLabel

    @get:JvmName("getLambda\$_1856062731\$app")
    val lambda16: Function3<RowScope, Composer, Int, Unit>
        get() = deleteFileLabel

    @get:JvmName("getLambda\$1422075834\$app")
    val lambda17: Function3<RowScope, Composer, Int, Unit>
        get() = retryLabel

    @get:JvmName("getLambda\$961146828\$app")
    val lambda18: Function2<Composer, Int, Unit>
        get() = deleteOnlyHint

    @get:JvmName("getLambda\$1825787204\$app")
    val lambda19: Function3<RowScope, Composer, Int, Unit>
        get() = deleteLocalLabel

    @get:JvmName("getLambda\$550863558\$app")
    val lambda20: Function3<RowScope, Composer, Int, Unit>
        get() = keepFileLabel
}
