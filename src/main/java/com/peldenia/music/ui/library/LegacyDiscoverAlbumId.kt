/*
 * Maps an album to its id as a Long.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.Album

internal val legacyDiscoverAlbumId: (Album) -> Long = { it.id }
