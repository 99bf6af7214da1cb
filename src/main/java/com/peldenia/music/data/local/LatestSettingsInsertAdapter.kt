/*
 * Writes one LatestSettingsEntity row keyed by its text key, replacing any existing row with that
 * key.
 */
package com.peldenia.music.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class LatestSettingsInsertAdapter : EntityInsertAdapter<LatestSettingsEntity>() {
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `latest_settings` (`key`,`album_id`,`video_id`,`track_ids_json`) VALUES (?,?,?,?)"
	protected override fun bind(statement: SQLiteStatement, entity: LatestSettingsEntity) {
		statement.bindText(1, entity.key)
		// Nullable ids are bound as SQL NULL rather than a number, since bindLong takes only a
		// non-null Long.
		val _tmpAlbumId: Long? = entity.albumId
		if (_tmpAlbumId == null) {
			statement.bindNull(2)
		} else {
			statement.bindLong(2, _tmpAlbumId)
		}
		val _tmpVideoId: Long? = entity.videoId
		if (_tmpVideoId == null) {
			statement.bindNull(3)
		} else {
			statement.bindLong(3, _tmpVideoId)
		}
		statement.bindText(4, entity.trackIdsJson)
	}
}
