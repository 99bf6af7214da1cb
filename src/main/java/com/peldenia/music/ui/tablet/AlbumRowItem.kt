/*
 * Draws the album at the given index of items as a tile, and a tap passes that album's id to
 * onOpenAlbum.
 */
package com.peldenia.music.ui.tablet

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.peldenia.music.model.Album

@Composable
private fun LazyItemScope.AlbumRowItem(
    index: Int,
    items: List<Album>,
    onOpenAlbum: (Long) -> Unit,
) {
    val album = items[index]
    AlbumTile(album = album) { onOpenAlbum(album.id) }
}
