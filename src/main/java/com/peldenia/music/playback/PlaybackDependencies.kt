/*
 * Exposes the catalog that playback code reads tracks and albums from.
 */
package com.peldenia.music.playback

interface PlaybackDependencies {
    val catalog: PlaybackCatalog
}
