/*
 * A content-type function that returns null for any input, so every item gets the same type.
 */
package com.peldenia.music.ui.library

internal object OfflineManagerNoContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null

}
