/*
 * Holds the unchanging pieces of the now-playing screen: the collapse icon, a slider thumb, the
 * skip icons and queue list items. Each is a lambda that captures nothing, so one instance is
 * reused across recompositions. Colors and typography are looked up from MaterialTheme at
 * composition time rather than fixed here.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsNowPlayingScreenKt {
  internal val collapsePlayerIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.KeyboardArrowDown, contentDescription = "收起播放器")
  }

  /**
   * This lambda takes the SliderState that a Material3 slider thumb slot supplies but never reads
   * it. The result is a 16 dp primary-colored circle that looks the same at every position and
   * while dragging.
   */
  internal val progressThumb: @Composable (SliderState) -> Unit = {
    Box(modifier = Modifier.size(size = 16.dp).clip(shape = CircleShape).background(color =
        MaterialTheme.colorScheme.primary))
  }

  /**
   * The explicit onBackground tint replaces the local content color that Icon would otherwise use.
   * The 34 dp size overrides Icon's default size.
   */
  internal val previousTrackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.SkipPrevious, contentDescription = "上一首",
        modifier = Modifier.size(size = 34.dp), tint = MaterialTheme.colorScheme.onBackground)
  }

  internal val nextTrackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.SkipNext, contentDescription = "下一首",
        modifier = Modifier.size(size = 34.dp), tint = MaterialTheme.colorScheme.onBackground)
  }

  /**
   * The queue heading uses titleLarge with the weight forced to SemiBold, whatever weight the
   * theme's style sets.
   */
  internal val queueHeading: @Composable LazyItemScope.() -> Unit = {
    Text(text = "播放队列", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
  }

  /**
   * This list item draws nothing and only adds 8 dp of vertical space wherever it is placed among
   * the items.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(height = 8.dp))
  }
}
