/*
 * Holds one track's list-level data, and every field after sortOrder defaults to null, false or
 * empty.
 */
package com.peldenia.music.model

data class TrackSummary(
    val id: Long,
    val slug: String,
    val title: String,
    val albumId: Long,
    val coverUrl: String,
    val durationSeconds: Int?,
    val sortOrder: Int,
    val originalTrackId: Long? = null,
    val hasOtVersions: Boolean = false,
    val hasAccompaniments: Boolean = false,
    val accompanimentUrl: String = "",
    val mvVideoSlugs: List<String> = emptyList(),
    val audioUrl: String = ""
)
