/*
 * Writes one VideoEntity into the videos table, replacing the row with the same id, the table's
 * primary key; bind fills the eleven placeholders in column-list order.
 */
package com.peldenia.music.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class VideoInsertAdapter : EntityInsertAdapter<VideoEntity>() {
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `videos` (`id`,`slug`,`title`,`album_id`,`cover_url`,`video_url`,`description`,`published_at`,`sort_order`,`category_name`,`album_title`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
	protected override fun bind(statement: SQLiteStatement, entity: VideoEntity) {
		statement.bindLong(1, entity.id)
		statement.bindText(2, entity.slug)
		statement.bindText(3, entity.title)
		// A video may have no album: a null albumId is stored as NULL, which the album_id column
		// allows.
		val _tmpAlbumId: Long? = entity.albumId
		if (_tmpAlbumId == null) {
			statement.bindNull(4)
		} else {
			statement.bindLong(4, _tmpAlbumId)
		}
		statement.bindText(5, entity.coverUrl)
		statement.bindText(6, entity.videoUrl)
		statement.bindText(7, entity.description)
		statement.bindText(8, entity.publishedAt)
		statement.bindLong(9, entity.sortOrder.toLong())
		statement.bindText(10, entity.categoryName)
		statement.bindText(11, entity.albumTitle)
	}
}
