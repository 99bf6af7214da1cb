package com.peldenia.music.ui.library

internal class OfflineManagerItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps a row index to its item's key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(items[index])

}
