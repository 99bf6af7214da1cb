/*
 * Maps an index to the content type of the track there, which is always null.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class FavoriteItemContentTypeAt(
    private val contentType: (TrackSummary) -> Nothing?,
    private val items: List<TrackSummary>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
