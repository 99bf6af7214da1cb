/*
 * Maps a list index to its item's key; an index outside the list throws.
 */
package com.peldenia.music.ui.library

class ItemKeyByIndex(
    private val key: (item: Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
