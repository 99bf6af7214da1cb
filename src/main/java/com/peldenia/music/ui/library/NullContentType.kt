/*
 * Ignores its input and returns null as every item's content type.
 */
package com.peldenia.music.ui.library

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
