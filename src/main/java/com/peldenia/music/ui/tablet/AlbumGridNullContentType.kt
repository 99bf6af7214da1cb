/*
 * Singleton function that returns null for any item, of any type.
 */
package com.peldenia.music.ui.tablet

private object AlbumGridNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
