/*
 * Wraps an id callback as a no-argument action that passes this album's id.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.Album

internal class AlbumSelectAction(
    private val onAlbumSelected: (Long) -> Unit,
    private val album: Album
) : () -> Unit {
    override fun invoke() {
        onAlbumSelected(album.id)
    }
}
