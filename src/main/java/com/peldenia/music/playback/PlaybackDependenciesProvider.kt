/*
 * Implemented by the application object, which playback classes cast to reach their dependencies.
 */
package com.peldenia.music.playback

interface PlaybackDependenciesProvider {
    val playbackDependencies: PlaybackDependencies
}
