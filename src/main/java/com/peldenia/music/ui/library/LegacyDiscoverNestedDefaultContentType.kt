/*
 * Supplies a content type of null for every nested discover item.
 */
package com.peldenia.music.ui.library

object LegacyDiscoverNestedDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
