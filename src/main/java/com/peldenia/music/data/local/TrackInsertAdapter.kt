/*
 * Writes one TrackEntity into the tracks table across all 21 columns, replacing any row that
 * conflicts on a key. bind walks the columns in the same order as the column list in createQuery;
 * each nullable property is checked and bound as NULL when absent, and the two booleans become 0
 * or 1.
 */
package com.peldenia.music.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

class TrackInsertAdapter : EntityInsertAdapter<TrackEntity>() {
	/**
	 * The last five columns are the ones added by the 3→4, 4→5 and 5→6 migrations; adding a column
	 * means extending both this list and bind with the next index.
	 */
	protected override fun createQuery(): String = "INSERT OR REPLACE INTO `tracks` (`id`,`slug`,`title`,`album_id`,`category_ids_json`,`cover_url`,`duration_seconds`,`sort_order`,`album_title`,`audio_url`,`lyrics_lrc`,`lyrics_language`,`lyrics_translation_lrc`,`category_names_json`,`mv_video_slugs_json`,`detail_revision`,`original_track_id`,`has_ot_versions`,`accompaniment_of_track_id`,`has_accompaniments`,`accompaniment_url`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
	protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
		statement.bindLong(1, entity.id)
		statement.bindText(2, entity.slug)
		statement.bindText(3, entity.title)
		// albumId is non-null here, unlike in the video adapter, so every track row carries an
		// album id.
		statement.bindLong(4, entity.albumId)
		statement.bindText(5, entity.categoryIdsJson)
		statement.bindText(6, entity.coverUrl)
		// durationSeconds is nullable; an unknown duration is stored as NULL rather than 0.
		val _tmpDurationSeconds: Int? = entity.durationSeconds
		if (_tmpDurationSeconds == null) {
			statement.bindNull(7)
		} else {
			statement.bindLong(7, _tmpDurationSeconds.toLong())
		}
		statement.bindLong(8, entity.sortOrder.toLong())
		val _tmpAlbumTitle: String? = entity.albumTitle
		if (_tmpAlbumTitle == null) {
			statement.bindNull(9)
		} else {
			statement.bindText(9, _tmpAlbumTitle)
		}
		val _tmpAudioUrl: String? = entity.audioUrl
		if (_tmpAudioUrl == null) {
			statement.bindNull(10)
		} else {
			statement.bindText(10, _tmpAudioUrl)
		}
		val _tmpLyricsLrc: String? = entity.lyricsLrc
		if (_tmpLyricsLrc == null) {
			statement.bindNull(11)
		} else {
			statement.bindText(11, _tmpLyricsLrc)
		}
		val _tmpLyricsLanguage: String? = entity.lyricsLanguage
		if (_tmpLyricsLanguage == null) {
			statement.bindNull(12)
		} else {
			statement.bindText(12, _tmpLyricsLanguage)
		}
		val _tmpLyricsTranslationLrc: String? = entity.lyricsTranslationLrc
		if (_tmpLyricsTranslationLrc == null) {
			statement.bindNull(13)
		} else {
			statement.bindText(13, _tmpLyricsTranslationLrc)
		}
		val _tmpCategoryNamesJson: String? = entity.categoryNamesJson
		if (_tmpCategoryNamesJson == null) {
			statement.bindNull(14)
		} else {
			statement.bindText(14, _tmpCategoryNamesJson)
		}
		val _tmpMvVideoSlugsJson: String? = entity.mvVideoSlugsJson
		if (_tmpMvVideoSlugsJson == null) {
			statement.bindNull(15)
		} else {
			statement.bindText(15, _tmpMvVideoSlugsJson)
		}
		val _tmpDetailRevision: String? = entity.detailRevision
		if (_tmpDetailRevision == null) {
			statement.bindNull(16)
		} else {
			statement.bindText(16, _tmpDetailRevision)
		}
		val _tmpOriginalTrackId: Long? = entity.originalTrackId
		if (_tmpOriginalTrackId == null) {
			statement.bindNull(17)
		} else {
			statement.bindLong(17, _tmpOriginalTrackId)
		}
		// Booleans are stored as integers: true binds 1 and false binds 0, matching the DEFAULT 0
		// the migrations gave existing rows.
		statement.bindLong(18, if (entity.hasOtVersions) 1L else 0L)
		val _tmpAccompanimentOfTrackId: Long? = entity.accompanimentOfTrackId
		if (_tmpAccompanimentOfTrackId == null) {
			statement.bindNull(19)
		} else {
			statement.bindLong(19, _tmpAccompanimentOfTrackId)
		}
		statement.bindLong(20, if (entity.hasAccompaniments) 1L else 0L)
		// accompanimentUrl is non-null text, matching the NOT NULL column added by the 5→6
		// migration.
		statement.bindText(21, entity.accompanimentUrl)
	}
}
