/*
 * Renders one row of a favorites lazy list: the class holds the track list, two shared
 * MutableState holders and the callbacks, and invoke draws the row for a given index. The row
 * click, the checkbox and the favorite button each get a handler object built from these values
 * and remembered under its inputs. The managing state chooses between a selection checkbox and a
 * favorite button. The selected state holds the ids of checked tracks. Album title and fallback
 * cover come from lookup, keyed by the track's albumId.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.ui.TrackTitleWithBadges

/**
 * Constructor values are fixed for the instance, but invoke reads managing and selected through
 * their value, so changes written to those states show up when the row recomposes.
 */
internal class FavoritesTrackItem(
    private val items: List<TrackSummary>,
    private val managing: MutableState<Boolean>,
    private val selected: MutableState<List<Long>>,
    private val onPlay: (List<TrackSummary>) -> Unit,
    private val visible: List<TrackSummary>,
    private val lookup: Map<Long, Album>,
    private val onToggleFavorite: ((Long) -> Unit)?,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items; an out-of-range index throws.
        val track = this.items[index]
        val itemModifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .clickable(
                role = Role.Button,
                onClick = remember(
                    managing,
                    selected,
                    track,
                    onPlay,
                    visible,
                ) {
                    // Because of the remember keys above, a new handler is built only when
                    // managing, selected, track, onPlay or visible changes, so the clickable
                    // otherwise keeps the same lambda across recompositions.
                    ToggleOrPlayTrack(
                        track = track,
                        onPlay = onPlay,
                        visible = visible,
                        managing = managing,
                        selected = selected,
                    )
                },
            )
        Row(
            modifier = itemModifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When lookup has no entry for the track's albumId, orEmpty passes an empty string
            // instead of null as the fallback cover URL.
            Cover(
                url = track.coverUrl,
                title = track.title,
                modifier = Modifier.size(52.dp),
                fallbackSourceUrl = lookup[track.albumId]?.coverUrl.orEmpty(),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                TrackTitleWithBadges(
                    track = track,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = lookup[track.albumId]?.title.orEmpty(),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // While managing, rows toggle selection instead of the favorite state.
            if (managing.value) {
                // The checked state comes from a linear membership test on the selected id list.
                Checkbox(
                    checked = track.id in selected.value,
                    onCheckedChange = remember(selected, track) {
                        SelectionToggle(
                            track = track,
                            selected = selected,
                        )
                    },
                )
            } else {
                // The handler is rebuilt only when onToggleFavorite or track changes, and the
                // button is disabled when onToggleFavorite is null.
                IconButton(
                    onClick = remember(onToggleFavorite, track) {
                        FavoriteToggle(
                            onToggleFavorite = onToggleFavorite,
                            track = track,
                        )
                    },
                    enabled = onToggleFavorite != null,
                ) {
                    UnfavoriteIcon(track = track).invoke()
                }
            }
        }
        // A half-transparent outline-variant divider follows every row, including the last one.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
        )
    }
}
