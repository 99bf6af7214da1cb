/*
 * Gives every queue row a null type, indexing first so bad indices throw.
 */
package com.peldenia.music.ui.player

internal class QueueItemContentType<T>(
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
