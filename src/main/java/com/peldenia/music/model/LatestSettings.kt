/*
 * Optional album and video ids plus track ids, all absent by default.
 */
package com.peldenia.music.model

data class LatestSettings(
    val albumId: Long? = null,
    val videoId: Long? = null,
    val trackIds: List<Long> = emptyList()
)
