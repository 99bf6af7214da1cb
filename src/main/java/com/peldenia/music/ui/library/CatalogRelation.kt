/*
 * Filters tracks by relation kind, with each constant's matches deciding membership.
 */
package com.peldenia.music.ui.library

import com.peldenia.music.model.TrackSummary

enum class CatalogRelation(val label: String) {
    All("\u5168\u90e8\u5173\u7cfb"),
    Ot("OT \u5173\u8054"),
    Accompaniment("\u6709\u4f34\u594f"),
    Mv("\u542b MV");

    fun matches(track: TrackSummary): Boolean = when (this) {
        All -> true
        // A track qualifies if it points to an original track or has OT versions of its own.
        Ot -> track.originalTrackId != null || track.hasOtVersions
        // A blank accompaniment URL counts as having no accompaniment.
        Accompaniment -> track.accompanimentUrl.isNotBlank()
        Mv -> track.mvVideoSlugs.isNotEmpty()
    }
}
