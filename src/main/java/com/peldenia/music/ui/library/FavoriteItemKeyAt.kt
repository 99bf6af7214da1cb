/*
 * Maps an index to the key derived from the track at that position.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class FavoriteItemKeyAt(private val key: (TrackSummary) -> Long, private val items: List<TrackSummary>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
