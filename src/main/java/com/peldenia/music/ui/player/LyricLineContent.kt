/*
 * Renders one lyric row for a lazy list from the index it is given. It looks the line up in items
 * and styles it by where it sits relative to activeIndex: the active line is larger, bold and in
 * the accent color. Its translation, if there is one, goes below it.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class LyricLineContent(
    private val items: List<DisplayLyricLine>,
    private val activeIndex: Int,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        val active = index == activeIndex
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
        ) {
            Text(
                text = line.text,
                color = if (active) {
                    accent
                } else {
                    // Lines already passed (index below activeIndex) are dimmer at 0.58 alpha than
                    // upcoming ones at 0.72. For example, with activeIndex 4, row 2 gets 0.58 and
                    // row 6 gets 0.72. With activeIndex -1, every row gets 0.72.
                    Color.White.copy(alpha = if (index < activeIndex) 0.58f else 0.72f)
                },
                style = if (active) {
                    MaterialTheme.typography.titleLarge
                } else {
                    MaterialTheme.typography.titleMedium
                },
                fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            )
            // A null translation adds no second Text, so the row holds only the line.
            line.translation?.let { translation ->
                Text(
                    text = translation,
                    color = Color.White.copy(alpha = if (active) 0.86f else 0.65f),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
