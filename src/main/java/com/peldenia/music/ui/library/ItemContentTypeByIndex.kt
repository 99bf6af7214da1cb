/*
 * Maps a list index to its item's content type; an index outside the list throws.
 */
package com.peldenia.music.ui.library

class ItemContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
