/*
 * Holds fixed parts of the now-playing screen as composable lambdas that capture no state, so each
 * one is built once and the same instance is passed on every recomposition. The Icon lambdas fill
 * argument-free slots. The LazyItemScope lambdas serve as list item content for section headings.
 * Styles and colors are read from MaterialTheme during composition, so the headings follow
 * whichever theme is active.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAhmNowPlayingScreenKt {
  /**
   * The Chinese content description for this collapse-player icon is what accessibility services
   * read aloud.
   */
  internal val collapsePlayerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.KeyboardArrowDown, contentDescription = "收起播放器")
  }

  internal val playerSkinsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Palette, contentDescription = "播放器皮肤")
  }

  /**
   * The 8 dp bottom padding separates this section heading from the item that follows it in the
   * list.
   */
  internal val relatedContentHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "歌曲相关内容", style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(bottom = 8.dp))
  }

  internal val relatedVersionsHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "原曲与其他版本", style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary)
  }

  /**
   * The 8 dp top padding separates this subheading from the content above it. The other subheading
   * has no such gap.
   */
  internal val relatedVideosHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "歌曲影像", style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 8.dp))
  }

  /**
   * A null description marks the shuffle icon as decorative, so screen readers skip it and any
   * spoken label has to come from the surrounding element.
   */
  internal val shuffleIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Shuffle, contentDescription = null,
        modifier = Modifier.size(22.dp))
  }

  internal val closeSkinsIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.KeyboardArrowDown, contentDescription = "关闭皮肤")
  }

  internal val queueHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "播放队列", style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(bottom = 10.dp))
  }
}
