/*
 * Room entity for the tracks table, one row per track keyed by id, with its album link, cover,
 * audio, lyrics and links to original or accompaniment tracks. List and name collections are kept
 * as JSON text columns, and album_id and sort_order each get their own index.
 */
package com.peldenia.music.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The two single-column indices let queries that filter by album_id or sort by sort_order use an
 * index instead of scanning every row.
 */
@Entity(
    tableName = "tracks",
    indices = [Index(value = ["album_id"]), Index(value = ["sort_order"])],
)
/**
 * Only has_accompaniments and accompaniment_url declare SQL column defaults. The other optional
 * fields default to null or false only in the Kotlin constructor.
 */
data class TrackEntity(
    @PrimaryKey val id: Long,
    val slug: String,
    val title: String,
    @ColumnInfo(name = "album_id") val albumId: Long,
    @ColumnInfo(name = "category_ids_json") val categoryIdsJson: String,
    @ColumnInfo(name = "cover_url") val coverUrl: String,
    @ColumnInfo(name = "duration_seconds") val durationSeconds: Int? = null,
    @ColumnInfo(name = "sort_order") val sortOrder: Int,
    @ColumnInfo(name = "album_title") val albumTitle: String? = null,
    @ColumnInfo(name = "audio_url") val audioUrl: String? = null,
    @ColumnInfo(name = "lyrics_lrc") val lyricsLrc: String? = null,
    @ColumnInfo(name = "lyrics_language") val lyricsLanguage: String? = null,
    @ColumnInfo(name = "lyrics_translation_lrc") val lyricsTranslationLrc: String? = null,
    @ColumnInfo(name = "category_names_json") val categoryNamesJson: String? = null,
    @ColumnInfo(name = "mv_video_slugs_json") val mvVideoSlugsJson: String? = null,
    @ColumnInfo(name = "detail_revision") val detailRevision: String? = null,
    @ColumnInfo(name = "original_track_id") val originalTrackId: Long? = null,
    @ColumnInfo(name = "has_ot_versions") val hasOtVersions: Boolean = false,
    @ColumnInfo(name = "accompaniment_of_track_id") val accompanimentOfTrackId: Long? = null,
    @ColumnInfo(name = "has_accompaniments", defaultValue = "0") val hasAccompaniments: Boolean = false,
    @ColumnInfo(name = "accompaniment_url", defaultValue = "''") val accompanimentUrl: String = "",
)
