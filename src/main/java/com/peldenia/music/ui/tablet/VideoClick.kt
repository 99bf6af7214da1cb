/*
 * Binds one video to a click callback as a function with no arguments.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.VideoSummary

private class VideoClick(
    private val onVideoClick: (VideoSummary) -> Unit,
    private val video: VideoSummary,
) : () -> Unit {
    override fun invoke() {
        onVideoClick(video)
    }
}
