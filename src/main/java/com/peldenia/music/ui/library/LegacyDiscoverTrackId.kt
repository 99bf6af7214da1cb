/*
 * Maps a discover track to its id as a Long.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal val legacyDiscoverTrackId: (TrackSummary) -> Long = { it.id }
