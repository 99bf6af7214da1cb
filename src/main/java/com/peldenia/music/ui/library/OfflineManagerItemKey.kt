/*
 * Maps a list index to the key of the item at that index, for index-based lazy lists.
 */
package com.peldenia.music.ui.library

internal class OfflineManagerItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])

}
