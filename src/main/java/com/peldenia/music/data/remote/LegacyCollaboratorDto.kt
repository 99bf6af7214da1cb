/*
 * Carries one collaborator record decoded by kotlinx.serialization.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id and name are required when decoding; missing others take defaults.
 */
@Serializable
data class LegacyCollaboratorDto(
    val id: Long,
    val name: String,
    val title: String = "",
    val bio: String = "",
    val photoUrl: String = "",
    val sortOrder: Int = 0,
)
