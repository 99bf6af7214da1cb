package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary

/**
 * Draws a track row whose artist name and artwork come from the track's album. It has no download
 * controls.
 */
class LegacyDiscoverItemContent(
    private val items: List<Any?>,
    private val albumLookup: Map<Long, Album>,
    private val onTrackClick: (TrackSummary) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        `$this$items`: LazyItemScope,
        index: Int,
        composer: Composer,
        `$changed`: Int,
    ) {
        var `$changed` = `$changed`
        if (`$changed` and 0b0110 == 0) {
            `$changed` =
                `$changed` or if (composer.changed(`$this$items`)) 0b0100 else 0b0010
        }
        if (`$changed` and 0b00110000 == 0) {
            `$changed` = `$changed` or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Same skip rule as the album rows. No trace event is open yet when this returns.
        if (`$changed` and 0b10010011 == 0b10010010 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018,
                `$changed`,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
            )
        }
        // Throws ClassCastException if the list holds anything but TrackSummary.
        val track = items[index] as TrackSummary
        composer.startReplaceGroup(-978386333)
        // Both values fall back to empty strings when albumLookup has no album for track.albumId.
        val artistName = albumLookup[track.albumId]?.title.orEmpty()
        val artworkUrl = albumLookup[track.albumId]?.coverUrl.orEmpty()
        val modifier = Modifier.padding(horizontal = 20.dp)
        // The click action is cached in the composition and rebuilt only when its callback or track changes.
        val clickInvalid = composer.changed(onTrackClick) or composer.changedInstance(track)
        // Reads the next slot after both changed checks. Those checks use `or` so both always run
        // and the slot order stays fixed.
        var onClick = composer.rememberedValue()
        if (clickInvalid || onClick === Composer.Empty) {
            onClick = LegacyDiscoverTrackClickAction(
                onTrackClick = onTrackClick,
                track = track,
            )
            composer.updateRememberedValue(onClick)
        }
        // 3072 sets bits 10–11, reporting the fourth argument, the fixed padding modifier, as
        // static.
        TrackRow(
            track = track,
            artistName = artistName,
            onClick = onClick as () -> Unit,
            modifier = modifier,
            downloadStatus = null,
            onDownload = null,
            onRemoveDownload = null,
            artworkUrl = artworkUrl,
            composer = composer,
            `$changed` = 3072,
            `$default` = 112,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
