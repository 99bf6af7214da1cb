/*
 * Holds one item record for decoding with kotlinx.serialization, with required and optional fields
 * kept in a single flat data class.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id, type, slug, categoryId and title have no default, so input that lacks any of them fails
 * to decode; every other field falls back to an empty string, empty list, null, false or zero.
 */
@Serializable
data class LegacyItemDto(
    val id: Long,
    val type: String,
    val slug: String,
    val categoryId: Long,
    val categoryIds: List<Long> = emptyList(),
    val albumId: Long? = null,
    val title: String,
    val description: String = "",
    val lyrics: String = "",
    val lyricsTranslationLrc: String = "",
    val lyricsLanguage: String = "",
    val duration: String = "",
    val mediaUrl: String = "",
    val imageUrl: String = "",
    val videoUrl: String = "",
    val publishedAt: String = "",
    val mvVideoSlug: String = "",
    val mvVideoSlugs: List<String> = emptyList(),
    val originalTrackId: Long? = null,
    val hasOtVersions: Boolean = false,
    val hasAccompaniments: Boolean = false,
    val accompanimentUrl: String = "",
    val sortOrder: Int = 0
)
