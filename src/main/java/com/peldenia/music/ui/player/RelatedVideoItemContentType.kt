package com.peldenia.music.ui.player

// All related items share one content type; the lookup still checks the index.
internal class RelatedVideoItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Evaluated only so an out-of-range index throws, as the key lookup does.
        items[index]
        return null
    }
}
