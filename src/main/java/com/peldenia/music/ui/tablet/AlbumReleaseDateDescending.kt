/*
 * Orders albums newest release first by swapping the compareValues arguments, so null dates sort
 * last.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.Album

private class AlbumReleaseDateDescending : Comparator<Album> {
    override fun compare(left: Album, right: Album): Int {
        return compareValues(right.releaseDate, left.releaseDate)
    }
}
