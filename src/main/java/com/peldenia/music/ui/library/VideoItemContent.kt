/*
 * Renders one entry of a lazy video list as a clickable card with a 16:9 cover, a centered play
 * icon, the title, an optional metadata line and an optional two-line description. The video list
 * and click callback are fixed at construction. The lazy list then calls invoke with an item scope
 * and an index for each entry. Clicks go through a VideoClickAction built from the callback and
 * the video at that index.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayCircleFilled
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.ui.theme.secondaryText

internal class VideoItemContent(
    private val items: List<VideoSummary>,
    private val onVideoClick: (VideoSummary) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise List.get throws
        // IndexOutOfBoundsException.
        val video = items[index]
        // The click action is remembered with both the callback and the video as keys, so
        // recomposition reuses it until either one changes, for example when this index now holds
        // a different video.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = remember(onVideoClick, video) { VideoClickAction(onVideoClick, video) }),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // aspectRatio takes the height from the full width: at 360dp wide the box is 360 × 9 /
            // 16 = 202.5dp tall.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Crop scales the cover to fill the box and trims what overflows, and the clip
                // rounds its corners with the theme's medium shape.
                AsyncImage(
                    model = video.coverUrl,
                    contentDescription = "${video.title} 封面",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(MaterialTheme.shapes.medium),
                    contentScale = ContentScale.Crop,
                )
                // It is drawn after the image so it sits on top, and align overrides the Box's
                // TopStart default to center it.
                Icon(
                    imageVector = Icons.Rounded.PlayCircleFilled,
                    contentDescription = "播放 ${video.title}",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(58.dp),
                )
            }
            Text(
                video.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
            )
            // Category, album and date, skipping blank parts
            val meta = listOf(video.categoryName, video.albumTitle, video.publishedAt.displayDate())
                .filter { it.isNotBlank() }
                .joinToString(" · ")
            // When all three parts are blank, joinToString on the empty list returns an empty
            // string, so the line is skipped. A blank album alone gives "category · date".
            if (meta.isNotBlank()) {
                Text(
                    meta,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            if (video.description.isNotBlank()) {
                // Two lines with an ellipsis keep a long description from stretching the card.
                Text(
                    video.description,
                    color = MaterialTheme.colorScheme.secondaryText,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
