/*
 * Holds one track's detail record as decoded by kotlinx.serialization, with its album, category,
 * lyrics, media and ordering data in one immutable value.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from the input and then take their default, while every
 * other property is required, so a missing one makes decoding fail.
 */
@Serializable
data class TrackDetailDto(
    val id: Long,
    val slug: String,
    val title: String,
    val albumId: Long,
    val categoryIds: List<Long>,
    val albumTitle: String,
    val audioUrl: String,
    val coverUrl: String,
    val durationSeconds: Int? = null,
    val lyricsLrc: String,
    val lyricsLanguage: String,
    val lyricsTranslationLrc: String,
    val categoryNames: List<String>,
    val mvVideoSlugs: List<String>,
    val sortOrder: Int,
    val originalTrackId: Long? = null,
    val hasOtVersions: Boolean = false,
    val hasAccompaniments: Boolean = false,
    val accompanimentUrl: String = "",
)
