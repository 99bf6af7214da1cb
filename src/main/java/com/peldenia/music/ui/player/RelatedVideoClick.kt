/*
 * Binds one VideoSummary to a callback, giving a no-argument click handler that forwards it.
 */
package com.peldenia.music.ui.player

import com.peldenia.music.model.VideoSummary

internal class RelatedVideoClick(
    private val onVideoClick: (VideoSummary) -> Unit,
    private val item: VideoSummary,
) : () -> Unit {
    override fun invoke() = onVideoClick(item)
}
