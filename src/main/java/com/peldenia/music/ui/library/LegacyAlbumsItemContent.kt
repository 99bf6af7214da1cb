/*
 * Draws the album at a lazy-list index as an AlbumTile whose click opens that album.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.peldenia.music.model.Album

class LegacyAlbumsItemContent(
    private val items: List<*>,
    private val onOpenAlbum: (Album) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Fails with ClassCastException if the item at this index is not an Album.
        val album = items[index] as Album
        // Reuse the click handler unless the callback or the album changed
        val onClick = remember(onOpenAlbum, album) { { onOpenAlbum(album) } }
        AlbumTile(album, onClick)
    }
}
