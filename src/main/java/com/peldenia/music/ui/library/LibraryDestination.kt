/*
 * Defines four fixed constants whose ordinals follow declaration order, starting with Discover at
 * zero.
 */
package com.peldenia.music.ui.library

enum class LibraryDestination {
    Discover,
    Albums,
    Videos,
    Collection,
}
