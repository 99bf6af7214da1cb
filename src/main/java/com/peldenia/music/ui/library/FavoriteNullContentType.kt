/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.peldenia.music.ui.library

internal object FavoriteNullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
