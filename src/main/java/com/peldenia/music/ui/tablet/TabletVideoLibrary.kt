/*
 * Shows the library state's videos as a scrollable, adaptive grid of tappable cover cards under a
 * full-width header that counts them. The header and the cards read the same video list, and taps
 * go straight to the caller's callback, so the grid holds no state of its own and simply
 * recomposes from whatever state it is given.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.ui.library.LibraryUiState

@Composable
fun TabletVideoLibrary(
    state: LibraryUiState,
    onVideoClick: (VideoSummary) -> Unit,
    modifier: Modifier = Modifier
) {
    // Adaptive columns fit as many 248dp-minimum columns as the width allows: on a 1000dp grid,
    // 56dp of horizontal padding leaves 944dp, and (944 + 18) / (248 + 18) gives 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(248.dp),
        modifier = modifier
            .fillMaxSize()
            .testTag("tablet-video-library"),
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // maxLineSpan stretches the header across every column, so the first card always starts on
        // the next row.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column(Modifier.padding(bottom = 6.dp)) {
                Text("影像", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.headlineLarge)
                Text(
                    "${state.videos.size} 部影像作品",
                    Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // sortedBy is stable, so videos with equal sortOrder keep their incoming order. The id
        // keys must be unique, because the lazy grid rejects duplicate keys.
        items(
            state.videos.sortedBy { it.sortOrder },
            key = { video -> video.id }
        ) { video ->
            Column(Modifier.fillMaxWidth().clickable { onVideoClick(video) }) {
                // Crop fills the 16:9 box, so covers of any other ratio lose their edges instead
                // of being letterboxed. The title also serves as the image's accessibility
                // description.
                AsyncImage(
                    model = video.coverUrl,
                    contentDescription = video.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(MaterialTheme.shapes.small),
                    contentScale = ContentScale.Crop
                )
                Text(
                    video.title,
                    Modifier.padding(top = 10.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // A blank or whitespace-only album title falls back to the published date.
                Text(
                    video.albumTitle.ifBlank { video.publishedAt },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
    }
}
