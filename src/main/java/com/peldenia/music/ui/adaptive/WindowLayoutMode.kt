/*
 * Defines the three window width classes used to choose navigation layout.
 */
package com.peldenia.music.ui.adaptive

enum class WindowLayoutMode {
    Compact,
    Medium,
    Expanded,
}
