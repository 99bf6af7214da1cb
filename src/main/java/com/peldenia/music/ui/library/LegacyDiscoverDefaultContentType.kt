/*
 * Supplies a content type of null for every discover item.
 */
package com.peldenia.music.ui.library

object LegacyDiscoverDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
