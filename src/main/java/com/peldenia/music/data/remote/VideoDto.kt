/*
 * Holds one video record decoded from remote JSON by kotlinx.serialization.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is absent, while fields with defaults may be left
 * out.
 */
@Serializable
data class VideoDto(
    val id: Long,
    val slug: String,
    val title: String,
    val albumId: Long? = null,
    val coverUrl: String,
    val videoUrl: String,
    val description: String = "",
    val publishedAt: String = "",
    val sortOrder: Int = 0,
    val categoryName: String = "",
    val albumTitle: String = "",
)
