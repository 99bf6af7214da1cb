/*
 * Binds one video to onVideoClick, so the click handler takes no arguments.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.VideoSummary

internal class VideoClickAction(
    private val onVideoClick: (VideoSummary) -> Unit,
    private val video: VideoSummary,
) : () -> Unit {
    override fun invoke() {
        onVideoClick(video)
    }
}
