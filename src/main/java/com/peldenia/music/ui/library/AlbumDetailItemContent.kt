package com.peldenia.music.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Album
import com.peldenia.music.model.TrackSummary

/**
 * Draws the track row at one index. Null download callbacks give the row null actions.
 */
class AlbumDetailItemContent(
    private val items: List<Any?>,
    private val album: Album,
    private val downloadStatuses: Map<Long, SongDownloadStatus>,
    private val onDownloadTrack: ((TrackSummary) -> Unit)?,
    private val onRemoveDownload: ((Long) -> Unit)?,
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
        // If the caller's flags are uncertain, compare the scope now and record same (0b0010) or
        // different (0b0100).
        if (`$changed` and 0b0110 == 0) {
            `$changed` =
                `$changed` or if (composer.changed(`$this$items`)) 0b0100 else 0b0010
        }
        // Same check for the index, recorded two bits higher.
        if (`$changed` and 0b00110000 == 0) {
            `$changed` = `$changed` or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // Skips only when the flags show nothing forced and scope and index unchanged, and the
        // composer allows it. Returning before traceEventStart keeps trace events paired.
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
        composer.startReplaceGroup(158363303)
        // Null when the map has no entry for this track.
        val downloadStatus = downloadStatuses[track.id]
        // Each action is cached in the composition and rebuilt only when its callback or track changes.
        val onDownload: (() -> Unit)?
        if (onDownloadTrack == null) {
            // Each branch has its own group key, so an action remembered in one branch is never
            // read by the other.
            composer.startReplaceGroup(158640999)
            composer.endReplaceGroup()
            onDownload = null
        } else {
            composer.startReplaceGroup(158641000)
            // Uses `or`, not `||`, so both changed calls always run and the slot order stays the
            // same every pass.
            val invalid = composer.changed(onDownloadTrack) or composer.changedInstance(track)
            var action = composer.rememberedValue()
            if (invalid || action === Composer.Empty) {
                action = AlbumDetailDownloadAction(onDownloadTrack, track)
                composer.updateRememberedValue(action)
            }
            onDownload = action as () -> Unit
            composer.endReplaceGroup()
        }
        var onRemove: (() -> Unit)? = null
        if (onRemoveDownload == null) {
            composer.startReplaceGroup(158716484)
        } else {
            composer.startReplaceGroup(158716485)
            val invalid = composer.changed(onRemoveDownload) or composer.changedInstance(track)
            var action = composer.rememberedValue()
            if (invalid || action === Composer.Empty) {
                action = AlbumDetailRemoveDownloadAction(onRemoveDownload, track)
                composer.updateRememberedValue(action)
            }
            onRemove = action as () -> Unit
        }
        // Closes whichever of the two groups was opened above.
        composer.endReplaceGroup()
        val clickInvalid = composer.changed(onTrackClick) or composer.changedInstance(track)
        var onClick = composer.rememberedValue()
        if (clickInvalid || onClick === Composer.Empty) {
            onClick = AlbumDetailTrackClickAction(
                onTrackClick = onTrackClick,
                track = track,
            )
            composer.updateRememberedValue(onClick)
        }
        // `$changed` 0 leaves TrackRow to compare every argument itself.
        TrackRow(
            track = track,
            artistName = album.title,
            onClick = onClick as () -> Unit,
            modifier = null,
            downloadStatus = downloadStatus,
            onDownload = onDownload,
            onRemoveDownload = onRemove,
            artworkUrl = album.coverUrl,
            composer = composer,
            `$changed` = 0,
            `$default` = 8,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
