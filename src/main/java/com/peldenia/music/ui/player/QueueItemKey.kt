/*
 * Builds a queue row's key from its index and item through the given function.
 */
package com.peldenia.music.ui.player

internal class QueueItemKey<T>(
    private val key: (index: Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
