package com.peldenia.music.data.local

/**
 * albumId is nullable because a video need not belong to an album.
 */
data class VideoEntity(
    val id: Long,
    val slug: String,
    val title: String,
    val albumId: Long?,
    val coverUrl: String,
    val videoUrl: String,
    val description: String,
    val publishedAt: String,
    val sortOrder: Int,
    val categoryName: String,
    val albumTitle: String,
)
