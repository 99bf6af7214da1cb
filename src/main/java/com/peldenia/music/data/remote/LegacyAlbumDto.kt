/*
 * Maps one serialized album record, linked to its category by id.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * Omitted text fields after slug decode as empty strings.
 */
@Serializable
data class LegacyAlbumDto(
    val id: Long,
    val categoryId: Long,
    val title: String,
    val slug: String,
    val releaseDate: String = "",
    val coverUrl: String = "",
    val subtitle: String = "",
    val description: String = "",
    val categoryName: String = ""
)
