/*
 * Binds one album, so invoking it passes that album's id to the open callback.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.Album

internal class LegacyDiscoverOpenAlbumAction(
    private val onOpenAlbum: (Long) -> Unit,
    private val album: Album,
) : () -> Unit {
    override fun invoke() {
        onOpenAlbum(album.id)
    }
}
