/*
 * Maps a list index to a null content type after reading items at that index.
 */
package com.peldenia.music.ui.player

import com.peldenia.music.model.TrackSummary

internal class RelatedTrackItemContentType(
    private val items: List<TrackSummary>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
