/*
 * Serializable album, video and track IDs; absent fields decode as null or an empty list.
 */
package com.peldenia.music.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LatestSettingsDto(
    val albumId: Long? = null,
    val videoId: Long? = null,
    val trackIds: List<Long> = emptyList()
)
