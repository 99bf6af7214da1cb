/*
 * Stateless singleton function that returns an album's id for any album.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.Album

private object AlbumIdSelector : (Album) -> Long {
    override fun invoke(album: Album): Long = album.id
}
