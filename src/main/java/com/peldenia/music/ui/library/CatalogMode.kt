/*
 * Lists catalog view modes, each with a display title.
 */
package com.peldenia.music.ui.library

internal enum class CatalogMode(val title: String) {
    Albums("\u4e13\u8f91"),
    Tracks("\u6b4c\u66f2"),
    Favorites("\u6536\u85cf"),
}
