/*
 * Holds one album decoded by kotlinx.serialization; the last three fields default to empty strings
 * when absent.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class AlbumDto(
    val id: Long,
    val slug: String,
    val title: String,
    val categoryId: Long,
    val coverUrl: String,
    val releaseDate: String,
    val trackCount: Int,
    val subtitle: String = "",
    val description: String = "",
    val categoryName: String = "",
)
