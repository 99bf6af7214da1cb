/*
 * Immutable record of one video's listing data; category and album titles default to empty
 * strings.
 */
package com.peldenia.music.model

data class VideoSummary(
    val id: Long,
    val slug: String,
    val title: String,
    val albumId: Long?,
    val coverUrl: String,
    val videoUrl: String,
    val description: String,
    val publishedAt: String,
    val sortOrder: Int,
    val categoryName: String = "",
    val albumTitle: String = "",
)
