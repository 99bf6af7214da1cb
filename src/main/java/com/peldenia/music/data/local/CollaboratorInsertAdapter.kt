/*
 * Writes one CollaboratorEntity into collaborators, replacing any row with the same id, which is
 * that table's primary key.
 */
package com.peldenia.music.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CollaboratorInsertAdapter : EntityInsertAdapter<CollaboratorEntity>() {
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `collaborators` (`id`,`name`,`title`,`bio`,`photo_url`,`sort_order`) VALUES (?,?,?,?,?,?)"
	protected override fun bind(statement: SQLiteStatement, entity: CollaboratorEntity) {
		statement.bindLong(1, entity.id)
		statement.bindText(2, entity.name)
		statement.bindText(3, entity.title)
		statement.bindText(4, entity.bio)
		statement.bindText(5, entity.photoUrl)
		// sortOrder is an Int, widened to Long because bindLong is the only integer binder.
		statement.bindLong(6, entity.sortOrder.toLong())
	}
}
