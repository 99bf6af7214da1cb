/*
 * Builds each lazy item key by passing the index and the item at it to the key function.
 */
package com.peldenia.music.ui.player

import com.peldenia.music.model.TrackSummary

internal class RelatedTrackItemKey(
    private val key: (Int, TrackSummary) -> Any,
    private val items: List<TrackSummary>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
