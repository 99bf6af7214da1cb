/*
 * Builds a lyric row's key from its index and item through the given function.
 */
package com.peldenia.music.ui.player

internal class LyricLineKey<T>(
    private val key: (index: Int, T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
