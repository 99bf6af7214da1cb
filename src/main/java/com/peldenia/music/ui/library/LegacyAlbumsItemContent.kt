package com.peldenia.music.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.peldenia.music.model.Album

class LegacyAlbumsItemContent(
    private val items: List<*>,
    private val onOpenAlbum: (Album) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Mark which parameters changed since the last composition
        var dirty = changed
        // Scope is checked only when the caller left bits 6 unset; 4 means changed, 2 means same.
        if (changed and 6 == 0) dirty = changed or (if (composer.changed(scope)) 4 else 2)
        if (changed and 48 == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // With scope and index both marked unchanged, the composer may skip the whole body.
        if (!composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        // Any element that is not an Album throws ClassCastException here.
        val album = items[index] as Album
        // This group must be closed by endReplaceGroup; returning before that would leave it open.
        composer.startReplaceGroup(648211484)
        sourceInformation(composer, "CN(album)*311@12995L25,311@12960L61:LibraryScreen.kt#gotn21")
        sourceInformationMarkerStart(composer, -810372861, "CC(remember):LibraryScreen.kt#9igjgp")
        // Reuse the click handler unless the callback or the album changed
        val invalid = composer.changed(onOpenAlbum) or composer.changed(album)
        var onClick = composer.rememberedValue()
        // Composer.Empty means nothing was stored yet, as on first composition.
        if (invalid || onClick === Composer.Empty) {
            onClick = { onOpenAlbum(album) }
            composer.updateRememberedValue(onClick)
        }
        sourceInformationMarkerEnd(composer)
        @Suppress("UNCHECKED_CAST")
        AlbumTile(album, onClick as () -> Unit, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
