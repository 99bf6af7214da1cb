/*
 * Writes one AlbumEntity into the albums table: Room takes the SQL from createQuery, then calls
 * bind to fill its nine placeholders, and a row that conflicts on a key is replaced.
 */
package com.peldenia.music.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class AlbumInsertAdapter : EntityInsertAdapter<AlbumEntity>() {
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `albums` (`id`,`slug`,`title`,`cover_url`,`release_date`,`track_count`,`subtitle`,`description`,`category_name`) VALUES (?,?,?,?,?,?,?,?,?)"
	protected override fun bind(statement: SQLiteStatement, entity: AlbumEntity) {
		// Placeholder indexes are 1-based and follow the column list in createQuery.
		statement.bindLong(1, entity.id)
		statement.bindText(2, entity.slug)
		statement.bindText(3, entity.title)
		statement.bindText(4, entity.coverUrl)
		statement.bindText(5, entity.releaseDate)
		statement.bindLong(6, entity.trackCount.toLong())
		statement.bindText(7, entity.subtitle)
		statement.bindText(8, entity.description)
		statement.bindText(9, entity.categoryName)
	}
}
