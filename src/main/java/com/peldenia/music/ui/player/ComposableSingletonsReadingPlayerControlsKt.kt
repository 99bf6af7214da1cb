/*
 * Holds the fixed parts of the reading-mode player controls: a share icon, a slider thumb and the
 * skip icons. Each is kept as a single reused lambda instance. These are smaller than the
 * now-playing versions (a 10 dp thumb against 16 dp, and 28 dp skip icons against 34 dp).
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalMaterial3Api::class)
internal object ComposableSingletonsReadingPlayerControlsKt {
  /**
   * A null description makes this share icon decorative to screen readers.
   */
  internal val shareIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.Share, contentDescription = null,
        modifier = Modifier.size(size = 22.dp))
  }

  /**
   * This thumb ignores its SliderState, so it stays a plain 10 dp primary-colored circle at any
   * value.
   */
  internal val progressThumb: @Composable (SliderState) -> Unit = {
    Box(modifier = Modifier.size(size = 10.dp).clip(shape = CircleShape).background(color =
        MaterialTheme.colorScheme.primary))
  }

  /**
   * No tint is given here, so these skip icons take the local content color, unlike the
   * onBackground tint used on the now-playing screen.
   */
  internal val previousTrackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.SkipPrevious, contentDescription = "上一首",
        modifier = Modifier.size(size = 28.dp))
  }

  internal val nextTrackIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Rounded.SkipNext, contentDescription = "下一首",
        modifier = Modifier.size(size = 28.dp))
  }
}
