/*
 * Renders one discover row by index. It casts the item to a track and resolves the track's album
 * through albumLookup to get the artist name and artwork. It then passes a cached click action and
 * horizontal padding to TrackRow.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary

class LegacyDiscoverItemContent(
    private val items: List<Any?>,
    private val albumLookup: Map<Long, Album>,
    private val onTrackClick: (TrackSummary) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Any item that is not a TrackSummary makes this cast throw.
        val track = items[index] as TrackSummary
        // If albumLookup has no entry for albumId, both artistName and artworkUrl fall back to
        // empty text instead of null.
        val artistName = albumLookup[track.albumId]?.title.orEmpty()
        val artworkUrl = albumLookup[track.albumId]?.coverUrl.orEmpty()
        val modifier = Modifier.padding(horizontal = 20.dp)
        // The click action is cached in the composition and rebuilt only when its callback or track changes.
        val onClick = remember(onTrackClick, track) {
            LegacyDiscoverTrackClickAction(
                onTrackClick = onTrackClick,
                track = track,
            )
        }
        TrackRow(
            track = track,
            artistName = artistName,
            onClick = onClick,
            modifier = modifier,
            artworkUrl = artworkUrl,
        )
    }
}
