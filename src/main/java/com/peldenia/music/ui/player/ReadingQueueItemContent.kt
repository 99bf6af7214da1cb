/*
 * Draws one lazy-list row for a track queue, as a composable function object that the list calls
 * with the item scope and an index. It looks up the track at that index in the list it holds. It
 * decides whether that track is the player's current one, and that single flag switches the row
 * background, the number color, the title weight and a trailing icon. A tap anywhere on the row
 * passes the track to onTrackClick. The scope argument is never read.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.peldenia.music.model.Track
import com.peldenia.music.playback.PlayerState

// One row of the reading queue; the currently playing track is highlighted.
internal class ReadingQueueItemContent(
    private val items: List<Track>,
    private val state: PlayerState,
    private val onTrackClick: (Track) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // List indexing throws if the index is outside items, so the list passed in must be the
        // one the lazy list was sized from.
        val track = items[index]
        // Matching by id rather than by Track equality means a different Track instance with the
        // same id still counts as current.
        val isCurrent = state.currentTrack?.id == track.id

        // Clip comes before background and clickable, so the highlight and the ripple both take
        // the small shape's corners. Padding comes last, so the padded area is part of the touch
        // target.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(MaterialTheme.shapes.small)
                .background(
                    if (isCurrent) MaterialTheme.colorScheme.primaryContainer
                    else Color.Transparent,
                )
                .clickable { onTrackClick(track) }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shows a 1-based position padded to two digits: index 0 gives "01" and index 9 gives
            // "10". padStart never truncates, so index 99 gives "100". The fixed 28dp width keeps
            // the titles aligned.
            Text(
                text = (index + 1).toString().padStart(2, '0'),
                style = MaterialTheme.typography.labelSmall,
                color = if (isCurrent) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.width(28.dp),
            )
            // weight(1f) takes all the width left over, which pushes the optional icon to the
            // row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = track.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Medium,
                )
                Text(
                    text = track.albumTitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The icon is emitted only for the current row, so other rows end at the text column.
            if (isCurrent) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.QueueMusic,
                    contentDescription = "当前歌曲",
                    tint = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(20.dp),
                )
            }
        }
    }
}
