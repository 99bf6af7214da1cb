package com.peldenia.music.ui.player

// Derives the lazy-list item key from the index and the item at that index.
internal class RelatedContentItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index outside items throws instead of producing a fallback key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
