/*
 * Two values that name the tablet player's lyrics pane and queue pane.
 */
package com.peldenia.music.ui.player

enum class TabletPlayerPane {
    Lyrics,
    Queue
}
