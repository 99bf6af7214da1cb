/*
 * Stores one key and revision pair in catalog_metadata; INSERT OR REPLACE turns a conflicting
 * write into a replacement of the old row rather than an error.
 */
package com.peldenia.music.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class CatalogMetadataInsertAdapter : EntityInsertAdapter<CatalogMetadataEntity>() {
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `catalog_metadata` (`key`,`revision`) VALUES (?,?)"
	protected override fun bind(statement: SQLiteStatement, entity: CatalogMetadataEntity) {
		statement.bindText(1, entity.key)
		statement.bindText(2, entity.revision)
	}
}
