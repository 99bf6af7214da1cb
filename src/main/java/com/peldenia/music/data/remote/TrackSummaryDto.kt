/*
 * Carries one track's summary, linking it to an album, categories, cover art and optional audio
 * links.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding requires the fields without defaults; the others fall back to null, false or empty
 * values.
 */
@Serializable
data class TrackSummaryDto(
    val id: Long,
    val slug: String,
    val title: String,
    val albumId: Long,
    val categoryIds: List<Long>,
    val coverUrl: String,
    val durationSeconds: Int? = null,
    val sortOrder: Int,
    val originalTrackId: Long? = null,
    val hasOtVersions: Boolean = false,
    val hasAccompaniments: Boolean = false,
    val accompanimentUrl: String = "",
    val mvVideoSlugs: List<String> = emptyList(),
    val audioUrl: String = "",
)
