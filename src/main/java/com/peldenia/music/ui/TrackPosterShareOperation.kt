/*
 * Holds a manager, context and track; its suspending invoke asks the manager to share that track's
 * poster.
 */
package com.peldenia.music.ui

import android.content.Context
import com.peldenia.music.model.Track
import com.peldenia.music.share.TrackShareManager

internal class TrackPosterShareOperation(
    private val manager: TrackShareManager,
    private val context: Context,
    private val track: Track,
) {
    suspend operator fun invoke() {
        manager.sharePoster(context, track)
    }
}
