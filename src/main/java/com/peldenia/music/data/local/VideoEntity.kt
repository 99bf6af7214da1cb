/*
 * Describes one row of the Room table "videos": a video's links, text and sort order, with its
 * album title and category name stored beside it.
 */
package com.peldenia.music.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "videos")
data class VideoEntity(
    @PrimaryKey val id: Long,
    val slug: String,
    val title: String,
    @ColumnInfo(name = "album_id") val albumId: Long?,
    @ColumnInfo(name = "cover_url") val coverUrl: String,
    @ColumnInfo(name = "video_url") val videoUrl: String,
    val description: String,
    @ColumnInfo(name = "published_at") val publishedAt: String,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    @ColumnInfo(name = "category_name") val categoryName: String,
    @ColumnInfo(name = "album_title") val albumTitle: String,
)
