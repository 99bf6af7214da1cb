/*
 * Room row for the collaborators table; photoUrl and sortOrder map to the snake_case columns
 * photo_url and sort_order, and every column is NOT NULL.
 */
package com.peldenia.music.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "collaborators")
data class CollaboratorEntity(
    @PrimaryKey val id: Long,
    val name: String,
    val title: String,
    val bio: String,
    @ColumnInfo(name = "photo_url") val photoUrl: String,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
)
