/*
 * Fixed Chinese labels for the equalizer. The title lambda takes no receiver. The three RowScope
 * lambdas match the content slot of Material3 buttons.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAudioEffectsButtonKt {
  internal val `lambda$_564074733`: @Composable () -> Unit = {
    Text(text = "均衡器")
  }

  internal val `lambda$_2027764135`: @Composable RowScope.() -> Unit = {
    Text(text = "所有频段归零")
  }

  internal val `lambda$_320970755`: @Composable RowScope.() -> Unit = {
    Text(text = "以此为基础自定义")
  }

  internal val `lambda$1318851916`: @Composable RowScope.() -> Unit = {
    Text(text = "完成")
  }
}
