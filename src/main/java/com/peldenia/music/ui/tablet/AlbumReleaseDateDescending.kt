package com.peldenia.music.ui.tablet

import com.peldenia.music.model.Album

import kotlin.comparisons.compareValues

private class AlbumReleaseDateDescending<T> : Comparator<T> {
    /**
     * Comparing b before a puts newest first and null dates last; a non-Album throws.
     */
    override fun compare(a: T, b: T): Int = compareValues(
        (b as Album).releaseDate,
        (a as Album).releaseDate,
    )
}
