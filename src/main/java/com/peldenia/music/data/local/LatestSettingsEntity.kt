package com.peldenia.music.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Key defaults to KEY, so every save targets one shared row.
 */
@Entity(tableName = "latest_settings")
data class LatestSettingsEntity(
    @PrimaryKey val key: String = KEY,
    val albumId: Long?,
    val videoId: Long?,
    val trackIdsJson: String,
) {
    companion object {
        const val KEY = "latest"
    }
}
