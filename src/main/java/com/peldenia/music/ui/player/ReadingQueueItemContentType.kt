package com.peldenia.music.ui.player

import com.peldenia.music.model.Track

// All queue rows share one content type; the lookup still checks the index.
internal class ReadingQueueItemContentType(
    private val items: List<Track>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Evaluated only so an out-of-range index throws, as the key lookup does.
        items[index]

        return null
    }
}
