/*
 * Key selector that uses a track's id as its Long key.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal val trackIdGetter: (TrackSummary) -> Long = { it.id }
