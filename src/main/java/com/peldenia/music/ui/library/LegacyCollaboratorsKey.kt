/*
 * Gives the lazy-list key for an index by applying key to items[index].
 */
package com.peldenia.music.ui.library

class LegacyCollaboratorsKey(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
