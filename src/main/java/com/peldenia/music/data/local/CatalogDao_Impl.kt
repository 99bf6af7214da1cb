/*
 * Implements `CatalogDao` over a `RoomDatabase` with hand-written SQL. The `observe*` methods
 * return Room flows that re-run their query each time a named table changes, while the suspend
 * reads and writes go through `performSuspending`. Reads pass read-only true without a
 * transaction, and writes pass read-only false inside a transaction. Every query that returns rows
 * hands its statement to one of four row readers, which resolve column indexes by name once and
 * then step through the rows. Inserts go through entity adapters, and the track update binds every
 * column plus the id. `replaceCatalog` runs the interface's default body inside one transaction.
 */
package com.peldenia.music.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The SQL here runs against the schema CatalogDatabase_Impl creates (snake_case columns, the
 * `collaborators` table); album, track and video orders follow the columns that schema has.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CatalogDao_Impl(
  __db: RoomDatabase,
) : CatalogDao {
  /**
   * All queries, flows and adapters run on this database. The adapters hold no connection of their
   * own and receive one on each call.
   */
  private val __db: RoomDatabase = __db

  /**
   * Insert adapters keep their SQL and bindings in their own classes. The insert and upsert
   * methods below reuse one instance for every call.
   */
  private val __insertAdapterOfAlbumEntity: EntityInsertAdapter<AlbumEntity> = AlbumInsertAdapter()

  private val __insertAdapterOfTrackEntity: EntityInsertAdapter<TrackEntity> = TrackInsertAdapter()

  private val __insertAdapterOfVideoEntity: EntityInsertAdapter<VideoEntity> = VideoInsertAdapter()

  private val __insertAdapterOfCollaboratorEntity: EntityInsertAdapter<CollaboratorEntity> = CollaboratorInsertAdapter()

  private val __insertAdapterOfCatalogMetadataEntity: EntityInsertAdapter<CatalogMetadataEntity> = CatalogMetadataInsertAdapter()

  private val __insertAdapterOfLatestSettingsEntity: EntityInsertAdapter<LatestSettingsEntity> = LatestSettingsInsertAdapter()

  /**
   * Rewrites every column of the row whose id matches. With `UPDATE OR REPLACE`, if the new values
   * break a unique constraint held by another row, SQLite deletes that other row instead of
   * failing the update.
   */
  private val __updateAdapterOfTrackEntity: EntityDeleteOrUpdateAdapter<TrackEntity> = object : EntityDeleteOrUpdateAdapter<TrackEntity>() {
    protected override fun createQuery(): String = "UPDATE OR REPLACE `tracks` SET `id` = ?,`slug` = ?,`title` = ?,`album_id` = ?,`category_ids_json` = ?,`cover_url` = ?,`duration_seconds` = ?,`sort_order` = ?,`album_title` = ?,`audio_url` = ?,`lyrics_lrc` = ?,`lyrics_language` = ?,`lyrics_translation_lrc` = ?,`category_names_json` = ?,`mv_video_slugs_json` = ?,`detail_revision` = ?,`original_track_id` = ?,`has_ot_versions` = ?,`accompaniment_of_track_id` = ?,`has_accompaniments` = ?,`accompaniment_url` = ? WHERE `id` = ?"

    // Indexes are 1-based and follow the SET list: positions 1 to 21 are the SET values, and 22 is
    // the id again for the WHERE clause. Adding a column means inserting its bind and shifting the
    // WHERE index up by one.
    protected override fun bind(statement: SQLiteStatement, entity: TrackEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.slug)
      statement.bindText(3, entity.title)
      statement.bindLong(4, entity.albumId)
      statement.bindText(5, entity.categoryIdsJson)
      statement.bindText(6, entity.coverUrl)
      // The entity holds duration as a nullable Int. It widens to Long for binding, and null binds
      // SQL NULL.
      statement.bindLongOrNull(7, entity.durationSeconds?.toLong())
      statement.bindLong(8, entity.sortOrder.toLong())
      statement.bindTextOrNull(9, entity.albumTitle)
      statement.bindTextOrNull(10, entity.audioUrl)
      statement.bindTextOrNull(11, entity.lyricsLrc)
      statement.bindTextOrNull(12, entity.lyricsLanguage)
      statement.bindTextOrNull(13, entity.lyricsTranslationLrc)
      statement.bindTextOrNull(14, entity.categoryNamesJson)
      statement.bindTextOrNull(15, entity.mvVideoSlugsJson)
      statement.bindTextOrNull(16, entity.detailRevision)
      statement.bindLongOrNull(17, entity.originalTrackId)
      // Booleans are stored as 1 or 0, which `__readTracks` turns back into true or false with `!=
      // 0`.
      statement.bindLong(18, if (entity.hasOtVersions) 1L else 0L)
      statement.bindLongOrNull(19, entity.accompanimentOfTrackId)
      statement.bindLong(20, if (entity.hasAccompaniments) 1L else 0L)
      statement.bindText(21, entity.accompanimentUrl)
      // The same id is bound in SET and in WHERE, so this update never changes a row's key.
      statement.bindLong(22, entity.id)
    }

    // Helpers for nullable columns: a null value binds SQL NULL instead of text or a number.
    private fun SQLiteStatement.bindTextOrNull(index: Int, value: String?) {
      if (value == null) bindNull(index) else bindText(index, value)
    }

    private fun SQLiteStatement.bindLongOrNull(index: Int, value: Long?) {
      if (value == null) bindNull(index) else bindLong(index, value)
    }
  }

  /**
   * Room re-runs this query on every invalidation of `albums`, so collectors get a fresh full list
   * after each write. Albums are ordered newest `release_date` first, with title breaking ties.
   * The date is compared as text, so the order is chronological only if stored dates sort that way
   * as strings.
   */
  public override fun observeAlbums(): Flow<List<AlbumEntity>> {
    val _sql: String = "SELECT * FROM `albums` ORDER BY `release_date` DESC, `title` ASC"
    return createFlow(__db, false, arrayOf("albums")) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readAlbums(_stmt) }
    }
  }

  /**
   * One-shot read with the same order as `observeAlbums`. It returns an empty list when the table
   * is empty.
   */
  public override suspend fun albums(): List<AlbumEntity> {
    val _sql: String = "SELECT * FROM `albums` ORDER BY `release_date` DESC, `title` ASC"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readAlbums(_stmt) }
    }
  }

  /**
   * Rows are grouped by album id, then ordered by the album's own `sort_order`, with title
   * breaking ties inside an album.
   */
  public override fun observeTracks(): Flow<List<TrackEntity>> {
    val _sql: String = "SELECT * FROM `tracks` ORDER BY `album_id` ASC, `sort_order` ASC, `title` ASC"
    return createFlow(__db, false, arrayOf("tracks")) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readTracks(_stmt) }
    }
  }

  /**
   * One-shot form of `observeTracks`, with the same ordering.
   */
  public override suspend fun tracks(): List<TrackEntity> {
    val _sql: String = "SELECT * FROM `tracks` ORDER BY `album_id` ASC, `sort_order` ASC, `title` ASC"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readTracks(_stmt) }
    }
  }

  /**
   * Newest `published_at` first, then title. Like the album date, this is a text comparison.
   */
  public override fun observeVideos(): Flow<List<VideoEntity>> {
    val _sql: String = "SELECT * FROM `videos` ORDER BY `published_at` DESC, `title` ASC"
    return createFlow(__db, false, arrayOf("videos")) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readVideos(_stmt) }
    }
  }

  /**
   * Only the `collaborators` table is watched, and rows are ordered by name alone.
   */
  public override fun observeCollaborators(): Flow<List<CollaboratorEntity>> {
    val _sql: String = "SELECT * FROM `collaborators` ORDER BY `name` ASC"
    return createFlow(__db, false, arrayOf("collaborators")) { _connection ->
      _connection.prepare(_sql).use { _stmt -> __readCollaborators(_stmt) }
    }
  }

  /**
   * Reads at most one row. `step()` returns true only when the key exists, and a missing key gives
   * null.
   */
  public override suspend fun catalogMetadata(key: String): CatalogMetadataEntity? {
    val _sql: String = "SELECT * FROM `catalog_metadata` WHERE `key` = ?"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, key)
        // Column indexes are looked up by name, so the table's column order does not matter. A
        // missing column throws before any row is read.
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfRevision: Int = getColumnIndexOrThrow(_stmt, "revision")
        if (_stmt.step()) {
          CatalogMetadataEntity(_stmt.getText(_columnIndexOfKey), _stmt.getText(_columnIndexOfRevision))
        } else {
          null
        }
      }
    }
  }

  /**
   * `EXISTS` always yields exactly one row holding 0 or 1, so `step()` succeeds and the long
   * decides the result. What counts as a cached catalog is the `catalog_metadata` row keyed
   * `'catalog-audio-sources'`, not whether the catalog tables hold any rows.
   */
  public override suspend fun hasCatalog(): Boolean {
    val _sql: String = "SELECT EXISTS(SELECT 1 FROM `catalog_metadata` WHERE `key` = 'catalog-audio-sources')"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt -> _stmt.step() && _stmt.getLong(0).toInt() != 0 }
    }
  }

  /**
   * Each delete clears its whole table in one statement through `__delete`. Flows watching that
   * table then re-emit, in this case with empty lists.
   */
  public override suspend fun deleteTracks(): Unit = __delete("DELETE FROM `tracks`")

  public override suspend fun deleteAlbums(): Unit = __delete("DELETE FROM `albums`")

  public override suspend fun deleteVideos(): Unit = __delete("DELETE FROM `videos`")

  public override suspend fun deleteCollaborators(): Unit = __delete("DELETE FROM `collaborators`")

  /**
   * Emits null while no settings row has this key, and re-queries each time `latest_settings`
   * changes. `album_id` and `video_id` may be NULL, but `key` and `track_ids_json` are read as
   * non-null text.
   */
  public override fun observeLatestSettings(key: String): Flow<LatestSettingsEntity?> {
    val _sql: String = "SELECT * FROM `latest_settings` WHERE `key` = ?"
    return createFlow(__db, false, arrayOf("latest_settings")) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindText(1, key)
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
        val _columnIndexOfVideoId: Int = getColumnIndexOrThrow(_stmt, "video_id")
        val _columnIndexOfTrackIdsJson: Int = getColumnIndexOrThrow(_stmt, "track_ids_json")
        if (_stmt.step()) {
          LatestSettingsEntity(
            key = _stmt.getText(_columnIndexOfKey),
            albumId = if (_stmt.isNull(_columnIndexOfAlbumId)) null else _stmt.getLong(_columnIndexOfAlbumId),
            videoId = if (_stmt.isNull(_columnIndexOfVideoId)) null else _stmt.getLong(_columnIndexOfVideoId),
            trackIdsJson = _stmt.getText(_columnIndexOfTrackIdsJson),
          )
        } else {
          null
        }
      }
    }
  }

  /**
   * Uses the same within-album order as `observeTracks`. An album with no tracks gives an empty
   * list.
   */
  public override suspend fun tracksByAlbumId(albumId: Long): List<TrackEntity> {
    val _sql: String = "SELECT * FROM `tracks` WHERE `album_id` = ? ORDER BY `sort_order` ASC, `title` ASC"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, albumId)
        __readTracks(_stmt)
      }
    }
  }

  /**
   * `LIMIT 1` plus `firstOrNull` gives null for an unknown id.
   */
  public override suspend fun trackById(id: Long): TrackEntity? {
    val _sql: String = "SELECT * FROM `tracks` WHERE `id` = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        _stmt.bindLong(1, id)
        __readTracks(_stmt).firstOrNull()
      }
    }
  }

  /**
   * Builds one placeholder per id; for example, ids `[7, 9]` give `IN (?,?)` bound at positions 1
   * and 2. An empty list gives `IN ()`, which SQLite accepts and which matches nothing. Duplicate
   * ids return the row once. Rows come back in no guaranteed order, so callers that need the order
   * of `ids` must restore it themselves.
   */
  public override suspend fun tracksByIds(ids: List<Long>): List<TrackEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM `tracks` WHERE `id` IN (")
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      _connection.prepare(_sql).use { _stmt ->
        ids.forEachIndexed { _index, _item -> _stmt.bindLong(_index + 1, _item) }
        __readTracks(_stmt)
      }
    }
  }

  /**
   * Writes run with read-only false inside a transaction, so a list is inserted whole, or not at
   * all if the adapter throws partway.
   */
  public override suspend fun insertAlbums(albums: List<AlbumEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAlbumEntity.insert(_connection, albums)
  }

  public override suspend fun insertTracks(tracks: List<TrackEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfTrackEntity.insert(_connection, tracks)
  }

  public override suspend fun insertVideos(videos: List<VideoEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfVideoEntity.insert(_connection, videos)
  }

  public override suspend fun insertCollaborators(collaborators: List<CollaboratorEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCollaboratorEntity.insert(_connection, collaborators)
  }

  /**
   * Whether an existing key is replaced or rejected depends on the SQL of the adapter, which is
   * defined in its own class.
   */
  public override suspend fun upsertMetadata(metadata: CatalogMetadataEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCatalogMetadataEntity.insert(_connection, metadata)
  }

  public override suspend fun upsertLatestSettings(settings: LatestSettingsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLatestSettingsEntity.insert(_connection, settings)
  }

  /**
   * Executes the `UPDATE OR REPLACE` above for one entity. A track whose id is not stored changes
   * nothing, because no row matches the WHERE clause.
   */
  public override suspend fun updateTrack(track: TrackEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfTrackEntity.handle(_connection, track)
  }

  /**
   * `performInTransactionSuspending` runs the interface's default `replaceCatalog` inside one
   * transaction. Every DAO call it makes therefore commits together or rolls back together.
   */
  public override suspend fun replaceCatalog(
    albums: List<AlbumEntity>,
    tracks: List<TrackEntity>,
    videos: List<VideoEntity>,
    collaborators: List<CollaboratorEntity>,
    latestSettings: LatestSettingsEntity,
    metadata: CatalogMetadataEntity,
  ): Unit = performInTransactionSuspending(__db) {
    // Calls the body declared in `CatalogDao` rather than overriding its steps, so any change to
    // the replace sequence belongs there.
    super@CatalogDao_Impl.replaceCatalog(albums, tracks, videos, collaborators, latestSettings, metadata)
  }

  /**
   * `step()` executes the statement once. A DELETE yields no rows, so the result is discarded.
   */
  private suspend fun __delete(_sql: String): Unit = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt -> _stmt.step() }
  }

  /**
   * Resolves every index before the first `step()`, then maps each row. All album columns are read
   * as non-null, and an empty result gives an empty list.
   */
  private fun __readAlbums(_stmt: SQLiteStatement): List<AlbumEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
    val _columnIndexOfReleaseDate: Int = getColumnIndexOrThrow(_stmt, "release_date")
    // `track_count` comes back as a long and is narrowed to Int.
    val _columnIndexOfTrackCount: Int = getColumnIndexOrThrow(_stmt, "track_count")
    val _columnIndexOfSubtitle: Int = getColumnIndexOrThrow(_stmt, "subtitle")
    val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
    val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "category_name")
    val _result: MutableList<AlbumEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        AlbumEntity(
          id = _stmt.getLong(_columnIndexOfId),
          slug = _stmt.getText(_columnIndexOfSlug),
          title = _stmt.getText(_columnIndexOfTitle),
          coverUrl = _stmt.getText(_columnIndexOfCoverUrl),
          releaseDate = _stmt.getText(_columnIndexOfReleaseDate),
          trackCount = _stmt.getLong(_columnIndexOfTrackCount).toInt(),
          subtitle = _stmt.getText(_columnIndexOfSubtitle),
          description = _stmt.getText(_columnIndexOfDescription),
          categoryName = _stmt.getText(_columnIndexOfCategoryName),
        ),
      )
    }
    return _result
  }

  /**
   * Shared by every track query, so each `SELECT *` must return all 21 columns named here.
   * Nullable columns are checked with `isNull` before they are read.
   */
  private fun __readTracks(_stmt: SQLiteStatement): List<TrackEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
    val _columnIndexOfCategoryIdsJson: Int = getColumnIndexOrThrow(_stmt, "category_ids_json")
    val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
    val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "duration_seconds")
    val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
    val _columnIndexOfAlbumTitle: Int = getColumnIndexOrThrow(_stmt, "album_title")
    val _columnIndexOfAudioUrl: Int = getColumnIndexOrThrow(_stmt, "audio_url")
    val _columnIndexOfLyricsLrc: Int = getColumnIndexOrThrow(_stmt, "lyrics_lrc")
    val _columnIndexOfLyricsLanguage: Int = getColumnIndexOrThrow(_stmt, "lyrics_language")
    val _columnIndexOfLyricsTranslationLrc: Int = getColumnIndexOrThrow(_stmt, "lyrics_translation_lrc")
    val _columnIndexOfCategoryNamesJson: Int = getColumnIndexOrThrow(_stmt, "category_names_json")
    val _columnIndexOfMvVideoSlugsJson: Int = getColumnIndexOrThrow(_stmt, "mv_video_slugs_json")
    val _columnIndexOfDetailRevision: Int = getColumnIndexOrThrow(_stmt, "detail_revision")
    val _columnIndexOfOriginalTrackId: Int = getColumnIndexOrThrow(_stmt, "original_track_id")
    val _columnIndexOfHasOtVersions: Int = getColumnIndexOrThrow(_stmt, "has_ot_versions")
    val _columnIndexOfAccompanimentOfTrackId: Int = getColumnIndexOrThrow(_stmt, "accompaniment_of_track_id")
    val _columnIndexOfHasAccompaniments: Int = getColumnIndexOrThrow(_stmt, "has_accompaniments")
    val _columnIndexOfAccompanimentUrl: Int = getColumnIndexOrThrow(_stmt, "accompaniment_url")
    val _result: MutableList<TrackEntity> = mutableListOf()
    // Each `step()` moves to the next row and returns false after the last one, which ends the
    // loop.
    while (_stmt.step()) {
      _result.add(
        TrackEntity(
          id = _stmt.getLong(_columnIndexOfId),
          slug = _stmt.getText(_columnIndexOfSlug),
          title = _stmt.getText(_columnIndexOfTitle),
          albumId = _stmt.getLong(_columnIndexOfAlbumId),
          categoryIdsJson = _stmt.getText(_columnIndexOfCategoryIdsJson),
          coverUrl = _stmt.getText(_columnIndexOfCoverUrl),
          durationSeconds = if (_stmt.isNull(_columnIndexOfDurationSeconds)) null else _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
          sortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt(),
          albumTitle = if (_stmt.isNull(_columnIndexOfAlbumTitle)) null else _stmt.getText(_columnIndexOfAlbumTitle),
          audioUrl = if (_stmt.isNull(_columnIndexOfAudioUrl)) null else _stmt.getText(_columnIndexOfAudioUrl),
          lyricsLrc = if (_stmt.isNull(_columnIndexOfLyricsLrc)) null else _stmt.getText(_columnIndexOfLyricsLrc),
          lyricsLanguage = if (_stmt.isNull(_columnIndexOfLyricsLanguage)) null else _stmt.getText(_columnIndexOfLyricsLanguage),
          lyricsTranslationLrc = if (_stmt.isNull(_columnIndexOfLyricsTranslationLrc)) null else _stmt.getText(_columnIndexOfLyricsTranslationLrc),
          categoryNamesJson = if (_stmt.isNull(_columnIndexOfCategoryNamesJson)) null else _stmt.getText(_columnIndexOfCategoryNamesJson),
          mvVideoSlugsJson = if (_stmt.isNull(_columnIndexOfMvVideoSlugsJson)) null else _stmt.getText(_columnIndexOfMvVideoSlugsJson),
          detailRevision = if (_stmt.isNull(_columnIndexOfDetailRevision)) null else _stmt.getText(_columnIndexOfDetailRevision),
          originalTrackId = if (_stmt.isNull(_columnIndexOfOriginalTrackId)) null else _stmt.getLong(_columnIndexOfOriginalTrackId),
          hasOtVersions = _stmt.getLong(_columnIndexOfHasOtVersions).toInt() != 0,
          accompanimentOfTrackId = if (_stmt.isNull(_columnIndexOfAccompanimentOfTrackId)) null else _stmt.getLong(_columnIndexOfAccompanimentOfTrackId),
          hasAccompaniments = _stmt.getLong(_columnIndexOfHasAccompaniments).toInt() != 0,
          accompanimentUrl = _stmt.getText(_columnIndexOfAccompanimentUrl),
        ),
      )
    }
    return _result
  }

  /**
   * Reads video rows; among these columns only `album_id` is checked for NULL.
   */
  private fun __readVideos(_stmt: SQLiteStatement): List<VideoEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfSlug: Int = getColumnIndexOrThrow(_stmt, "slug")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfAlbumId: Int = getColumnIndexOrThrow(_stmt, "album_id")
    val _columnIndexOfCoverUrl: Int = getColumnIndexOrThrow(_stmt, "cover_url")
    val _columnIndexOfVideoUrl: Int = getColumnIndexOrThrow(_stmt, "video_url")
    val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
    val _columnIndexOfPublishedAt: Int = getColumnIndexOrThrow(_stmt, "published_at")
    val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
    val _columnIndexOfCategoryName: Int = getColumnIndexOrThrow(_stmt, "category_name")
    val _columnIndexOfAlbumTitle: Int = getColumnIndexOrThrow(_stmt, "album_title")
    val _result: MutableList<VideoEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        VideoEntity(
          id = _stmt.getLong(_columnIndexOfId),
          slug = _stmt.getText(_columnIndexOfSlug),
          title = _stmt.getText(_columnIndexOfTitle),
          albumId = if (_stmt.isNull(_columnIndexOfAlbumId)) null else _stmt.getLong(_columnIndexOfAlbumId),
          coverUrl = _stmt.getText(_columnIndexOfCoverUrl),
          videoUrl = _stmt.getText(_columnIndexOfVideoUrl),
          description = _stmt.getText(_columnIndexOfDescription),
          publishedAt = _stmt.getText(_columnIndexOfPublishedAt),
          sortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt(),
          categoryName = _stmt.getText(_columnIndexOfCategoryName),
          albumTitle = _stmt.getText(_columnIndexOfAlbumTitle),
        ),
      )
    }
    return _result
  }

  /**
   * Reads collaborator rows; every column is read as non-null, and `sort_order` is narrowed to
   * Int.
   */
  private fun __readCollaborators(_stmt: SQLiteStatement): List<CollaboratorEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfBio: Int = getColumnIndexOrThrow(_stmt, "bio")
    val _columnIndexOfPhotoUrl: Int = getColumnIndexOrThrow(_stmt, "photo_url")
    val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sort_order")
    val _result: MutableList<CollaboratorEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(
        CollaboratorEntity(
          id = _stmt.getLong(_columnIndexOfId),
          name = _stmt.getText(_columnIndexOfName),
          title = _stmt.getText(_columnIndexOfTitle),
          bio = _stmt.getText(_columnIndexOfBio),
          photoUrl = _stmt.getText(_columnIndexOfPhotoUrl),
          sortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt(),
        ),
      )
    }
    return _result
  }

  /**
   * Returns an empty list, so no type converters are needed. Every column maps directly to a Long
   * or a String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
