/*
 * Renders one queue entry for a lazy list from the index it is given. The entry is a full-width
 * column: tapping it passes that track to onTrackClick, and it shows the title with badges and the
 * album title below. The title is in the accent color when the track's id matches the player's
 * current track, and white otherwise.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.peldenia.music.model.Track
import com.peldenia.music.playback.PlayerState
import com.peldenia.music.ui.TrackTitleWithBadges

internal class QueueItemContent(
    private val items: List<Track>,
    private val onTrackClick: (Track) -> Unit,
    private val state: PlayerState,
    private val accent: Color,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val track = items[index]
        Column(
            Modifier
                .fillMaxWidth()
                .clickable { onTrackClick(track) }
                .padding(vertical = 11.dp),
        ) {
            TrackTitleWithBadges(
                track = track.summary,
                color = if (track.id == state.currentTrack?.id) {
                    accent
                } else {
                    Color.White
                },
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = track.albumTitle,
                color = Color.White.copy(alpha = 0.42f),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
