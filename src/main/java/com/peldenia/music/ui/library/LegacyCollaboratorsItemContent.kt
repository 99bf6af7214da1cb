package com.peldenia.music.ui.library

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.peldenia.music.model.Collaborator

class LegacyCollaboratorsItemContent(
    private val items: List<*>,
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
        // Bits 6 hold the scope state and bits 48 the index state.
        if (changed and 6 == 0) dirty = changed or (if (composer.changed(scope)) 4 else 2)
        if (changed and 48 == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // Skipping happens only when both parameters are marked unchanged.
        if (!composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
        // Any element that is not a Collaborator throws ClassCastException here.
        val collaborator = items[index] as Collaborator
        // Opened here and closed below; nothing may return in between.
        composer.startReplaceGroup(1859147561)
        sourceInformation(composer, "CN(collaborator)*330@13689L30:LibraryScreen.kt#gotn21")
        CollaboratorTile(collaborator, composer, 0)
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
    }
}
