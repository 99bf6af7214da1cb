package com.peldenia.music.ui.player

import com.peldenia.music.model.Track

// Derives the lazy-list item key from the index and the track at that index.
internal class ReadingQueueItemKey(
    private val key: (Int, Track) -> Any,
    private val items: List<Track>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of producing a fallback key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
