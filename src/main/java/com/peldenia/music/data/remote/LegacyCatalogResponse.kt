/*
 * Holds one catalog payload decoded by kotlinx.serialization into typed lists plus a settings
 * object.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * Only collaborators and latestSettings have defaults, so only those keys may be absent when
 * decoding.
 */
@Serializable
data class LegacyCatalogResponse(
    val categories: List<CategoryDto>,
    val albums: List<LegacyAlbumDto>,
    val collaborators: List<LegacyCollaboratorDto> = emptyList(),
    val items: List<LegacyItemDto>,
    val latestSettings: LatestSettingsDto = LatestSettingsDto()
)
