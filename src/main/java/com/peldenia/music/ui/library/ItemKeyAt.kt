/*
 * Returns the key computed from the track found at the given index.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class ItemKeyAt(private val key: (TrackSummary) -> Long, private val items: List<TrackSummary>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
