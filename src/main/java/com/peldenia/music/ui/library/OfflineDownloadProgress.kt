package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

internal class OfflineDownloadProgress(
    private val progress: Map<Long, Int>,
    private val track: TrackSummary,
) : Function0<Float> {
    // Progress is kept as a percentage; convert it to a 0..1 fraction.
    override fun invoke(): Float {
        // A track absent from progress reads 0f; for example, 45 gives 0.45f.
        return (progress[track.id] ?: 0) / 100f
    }
}
