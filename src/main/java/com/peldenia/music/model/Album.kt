/*
 * Describes one album; subtitle, description and category name default to empty strings.
 */
package com.peldenia.music.model

data class Album(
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
