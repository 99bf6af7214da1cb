/*
 * Binds a manager, context and video summary so a suspending invoke shares the video's poster via
 * shareVideoPoster.
 */
package com.peldenia.music.ui

import android.content.Context
import com.peldenia.music.model.VideoSummary
import com.peldenia.music.share.TrackShareManager

internal class VideoPosterShareAction(
    private val manager: TrackShareManager,
    private val context: Context,
    private val video: VideoSummary,
) {
    suspend operator fun invoke() {
        manager.shareVideoPoster(context, video)
    }
}
