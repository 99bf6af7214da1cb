/*
 * Renders the album tile at a given index, highlighting it when its id equals selectedAlbumId and
 * giving it a remembered click action that reports the album id.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.peldenia.music.model.Album

// Item content for one tile of the album grid.
private class AlbumGridItemContent(
    private val items: List<Album>,
    private val selectedAlbumId: Long?,
    private val onAlbumSelected: (Long) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val album = items[index]
        // A null selectedAlbumId matches no album id, so no tile is highlighted.
        val isSelected = selectedAlbumId == album.id
        // Keyed on callback and album, so recompositions reuse one action until either changes.
        val onAlbumSelectedAction = remember(onAlbumSelected, album) {
            AlbumSelectAction(onAlbumSelected = onAlbumSelected, album = album)
        }
        TabletAlbumTile(
            album = album,
            selected = isSelected,
            onClick = onAlbumSelectedAction,
        )
    }
}
