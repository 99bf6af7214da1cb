/*
 * Holds a reusable function that maps each album to its id.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.Album

internal val albumIdProperty: (Album) -> Long = { album -> album.id }
