package com.peldenia.music.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Indexes let lookups by albumId and ordering by sortOrder avoid full table scans.
 */
@Entity(
    tableName = "tracks",
    indices = [Index(value = ["albumId"]), Index(value = ["sortOrder"])],
)
/**
 * Nullable fields default to null and flags to false, so a row can be built from the required
 * columns alone.
 */
data class TrackEntity(
    @PrimaryKey val id: Long,
    val slug: String,
    val title: String,
    val albumId: Long,
    val categoryIdsJson: String,
    val coverUrl: String,
    val durationSeconds: Int? = null,
    val sortOrder: Int,
    val albumTitle: String? = null,
    val audioUrl: String? = null,
    val lyricsLrc: String? = null,
    val lyricsLanguage: String? = null,
    val lyricsTranslationLrc: String? = null,
    val categoryNamesJson: String? = null,
    val mvVideoSlugsJson: String? = null,
    val detailRevision: String? = null,
    val originalTrackId: Long? = null,
    val hasOtVersions: Boolean = false,
    val accompanimentOfTrackId: Long? = null,
    val hasAccompaniments: Boolean = false,
    val accompanimentUrl: String = "",
)
