/*
 * Fixed Chinese labels for the equalizer. The title lambda takes no receiver. The three RowScope
 * lambdas match the content slot of Material3 buttons.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAudioEffectsButtonKt {
  internal val equalizerTitle: @Composable () -> Unit = {
    Text(text = "均衡器")
  }

  internal val resetBandsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "所有频段归零")
  }

  internal val customizeFromPresetLabel: @Composable RowScope.() -> Unit = {
    Text(text = "以此为基础自定义")
  }

  internal val doneLabel: @Composable RowScope.() -> Unit = {
    Text(text = "完成")
  }
}
