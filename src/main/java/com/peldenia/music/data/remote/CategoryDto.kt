/*
 * Serializable record of one category, with a sort order field.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class CategoryDto(
    val id: Long,
    val name: String,
    val slug: String,
    val sortOrder: Int,
)
