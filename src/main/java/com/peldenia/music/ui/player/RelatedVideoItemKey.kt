package com.peldenia.music.ui.player

import com.peldenia.music.model.VideoSummary

// Derives the lazy-list item key from the index and the item at that index.
internal class RelatedVideoItemKey(
    private val key: (Int, VideoSummary) -> Any,
    private val items: List<VideoSummary>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of producing a fallback key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
