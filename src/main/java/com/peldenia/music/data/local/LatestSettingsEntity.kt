/*
 * Room entity keeping a latest album id, video id and JSON list of track ids in the
 * latest_settings table.
 */
package com.peldenia.music.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "latest_settings")
data class LatestSettingsEntity(
    @PrimaryKey val key: String = KEY,
    @ColumnInfo(name = "album_id") val albumId: Long?,
    @ColumnInfo(name = "video_id") val videoId: Long?,
    @ColumnInfo(name = "track_ids_json") val trackIdsJson: String,
) {
    companion object {
        /**
         * Default primary key, so every row built without a key shares one slot.
         */
        const val KEY = "latest"
    }
}
