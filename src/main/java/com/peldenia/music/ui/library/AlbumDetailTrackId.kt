/*
 * Maps an album-detail track to its id as a Long.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal val albumDetailTrackId: (TrackSummary) -> Long = { it.id }
