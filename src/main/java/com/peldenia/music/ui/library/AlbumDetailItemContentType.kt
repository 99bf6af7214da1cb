/*
 * Adapts a per-item content-type function to look items up by index.
 */
package com.peldenia.music.ui.library

class AlbumDetailItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
