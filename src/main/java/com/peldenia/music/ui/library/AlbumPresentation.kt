/*
 * Orders album tracks and trims album descriptions for collapsed display, returning an
 * AlbumDescriptionPresentation.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

/**
 * Highest sortOrder comes first, and equal sortOrder falls back to the higher id first.
 */
internal fun albumTracksInWebsiteOrder(tracks: List<TrackSummary>): List<TrackSummary> = tracks.sortedWith(
    compareByDescending<TrackSummary> { it.sortOrder }
        .thenByDescending { it.id },
)

internal fun albumDescriptionPresentation(
    text: String,
    expanded: Boolean,
    limit: Int = 180,
): AlbumDescriptionPresentation {
    val source = text.trim()
    // With the default limit of 180, a 180-character text shows in full with no toggle, while a
    // 200-character one collapses to about 180 characters plus "...".
    val canToggle = source.length > limit
    val renderedText = if (canToggle && !expanded) {
        source.take(limit).trimEnd() + "..."
    } else {
        source
    }
    return AlbumDescriptionPresentation(
        text = renderedText,
        canToggle = canToggle,
    )
}
