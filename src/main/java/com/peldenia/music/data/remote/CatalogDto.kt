/*
 * Models the catalog response body as a serializable data class mirroring its JSON keys.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

/**
 * The first five fields are required; the rest take their defaults when absent from the JSON.
 */
@Serializable
data class CatalogDto(
    val catalogRevision: String,
    val generatedAt: String,
    val categories: List<CategoryDto>,
    val albums: List<AlbumDto>,
    val tracks: List<TrackSummaryDto>,
    val trackDetails: List<TrackDetailDto> = emptyList(),
    val videos: List<VideoDto> = emptyList(),
    val collaborators: List<CollaboratorDto> = emptyList(),
    val latestSettings: LatestSettingsDto = LatestSettingsDto(),
)
