package com.peldenia.music.data.local

/**
 * The last three text fields default to empty, so callers may leave them out.
 */
data class AlbumEntity(
    val id: Long,
    val slug: String,
    val title: String,
    val coverUrl: String,
    val releaseDate: String,
    val trackCount: Int,
    val subtitle: String = "",
    val description: String = "",
    val categoryName: String = ""
)
