/*
 * Turns an item-based content-type function into an index-based one via items[index].
 */
package com.peldenia.music.ui.tablet

private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
