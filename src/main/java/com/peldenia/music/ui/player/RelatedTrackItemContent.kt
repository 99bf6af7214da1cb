/*
 * Renders one clickable list row for the track at a given index in the held list, and tapping
 * anywhere on the row hands that track to the click callback. The row places a cropped cover image
 * first. A weighted column follows it, holding the badged title above a small dimmed label. The
 * label text depends only on whether the track has an original track id.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.TrackTitleWithBadges

// Row content for one related track: cover, title with badges and the original/OT label.
internal class RelatedTrackItemContent(
    private val items: List<TrackSummary>,
    private val onTrackClick: (TrackSummary) -> Unit,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        indexInList: Int,
    ) {
        // Indexing throws IndexOutOfBoundsException unless indexInList is within 0 until
        // items.size, so the caller must pass an index into this same list.
        val track = items[indexInList]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = { onTrackClick(track) })
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The cover loads asynchronously from coverUrl into a 48dp square with 5dp rounded
            // corners, and Crop fills the square without stretching by trimming overflow. The
            // track title serves as the image's accessibility description.
            AsyncImage(
                model = track.coverUrl,
                contentDescription = track.title,
                modifier = Modifier
                    .size(48.dp)
                    .clip(RoundedCornerShape(5.dp)),
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives this column all the row width left after the 48dp image, so long
            // titles shrink here rather than pushing the image.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            ) {
                TrackTitleWithBadges(
                    track,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.SemiBold,
                )
                // A non-null originalTrackId selects the first escaped string and null selects the
                // second. Either label is drawn in white at 46% opacity.
                Text(
                    text = if (track.originalTrackId != null) "OT \u7248\u672c" else "\u539f\u6b4c\u66f2",
                    color = Color.White.copy(alpha = 0.46f),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
