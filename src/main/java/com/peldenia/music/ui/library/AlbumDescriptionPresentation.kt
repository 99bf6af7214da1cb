/*
 * Holds description text ready to render and whether expand or collapse toggling applies.
 */
package com.peldenia.music.ui.library

internal data class AlbumDescriptionPresentation(
    val text: String,
    val canToggle: Boolean,
)
