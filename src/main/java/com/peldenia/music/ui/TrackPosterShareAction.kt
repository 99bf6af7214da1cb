/*
 * Binds a manager, context and track so invoking it from a coroutine shares that track's poster
 * via sharePoster.
 */
package com.peldenia.music.ui

import android.content.Context
import com.peldenia.music.model.Track
import com.peldenia.music.share.TrackShareManager

internal class TrackPosterShareAction(
    private val manager: TrackShareManager,
    private val context: Context,
    private val track: Track,
) {
    suspend operator fun invoke() {
        manager.sharePoster(context, track)
    }
}
