/*
 * Room row in catalog_metadata that stores a revision string under a text primary key.
 */
package com.peldenia.music.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "catalog_metadata")
data class CatalogMetadataEntity(
    @PrimaryKey val key: String = KEY,
    val revision: String,
) {
    companion object {
        /**
         * Default key, so rows built without one all share a single primary key.
         */
        const val KEY = "catalog-audio-sources"
    }
}
