/*
 * No-argument click callback that reports the captured album's id to onAlbumSelected.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.Album

internal class AlbumSelectAction(
    private val onAlbumSelected: (Long) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() { onAlbumSelected(album.id) }
}
