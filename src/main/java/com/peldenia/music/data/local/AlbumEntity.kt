/*
 * Room row for the albums table, where ColumnInfo maps camel-case properties to snake_case column
 * names.
 */
package com.peldenia.music.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The last three fields default to empty strings, so callers may omit them when constructing a
 * row.
 */
@Entity(tableName = "albums")
data class AlbumEntity(
    @PrimaryKey val id: Long,
    val slug: String,
    val title: String,
    @ColumnInfo(name = "cover_url") val coverUrl: String,
    @ColumnInfo(name = "release_date") val releaseDate: String,
    @ColumnInfo(name = "track_count") val trackCount: Int,
    val subtitle: String = "",
    val description: String = "",
    @ColumnInfo(name = "category_name") val categoryName: String = ""
)
