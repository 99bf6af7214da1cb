/*
 * Holds a reusable function that maps each video summary to its id.
 */
package com.peldenia.music.ui.tablet

import com.peldenia.music.model.VideoSummary

internal val videoIdProperty: (VideoSummary) -> Long = { video -> video.id }
