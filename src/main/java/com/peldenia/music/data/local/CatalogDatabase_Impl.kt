package com.peldenia.music.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.Lazy
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CatalogDatabase_Impl : CatalogDatabase() {
  private val _catalogDao: Lazy<CatalogDao> = lazy {
    CatalogDao_Impl(this)
  }


  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(6, "71ad1c673f0d6f0179ee27b4b5f15d79", "69ce962dd57e387c7f74bce78cb63f8a") { 
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `albums` (`id` INTEGER NOT NULL, `slug` TEXT NOT NULL, `title` TEXT NOT NULL, `cover_url` TEXT NOT NULL, `release_date` TEXT NOT NULL, `track_count` INTEGER NOT NULL, `subtitle` TEXT NOT NULL, `description` TEXT NOT NULL, `category_name` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tracks` (`id` INTEGER NOT NULL, `slug` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` INTEGER NOT NULL, `category_ids_json` TEXT NOT NULL, `cover_url` TEXT NOT NULL, `duration_seconds` INTEGER, `sort_order` INTEGER NOT NULL, `album_title` TEXT, `audio_url` TEXT, `lyrics_lrc` TEXT, `lyrics_language` TEXT, `lyrics_translation_lrc` TEXT, `category_names_json` TEXT, `mv_video_slugs_json` TEXT, `detail_revision` TEXT, `original_track_id` INTEGER, `has_ot_versions` INTEGER NOT NULL, `accompaniment_of_track_id` INTEGER, `has_accompaniments` INTEGER NOT NULL DEFAULT 0, `accompaniment_url` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`), FOREIGN KEY(`album_id`) REFERENCES `albums`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_tracks_album_id` ON `tracks` (`album_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `catalog_metadata` (`key` TEXT NOT NULL, `revision` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `videos` (`id` INTEGER NOT NULL, `slug` TEXT NOT NULL, `title` TEXT NOT NULL, `album_id` INTEGER, `cover_url` TEXT NOT NULL, `video_url` TEXT NOT NULL, `description` TEXT NOT NULL, `published_at` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `category_name` TEXT NOT NULL, `album_title` TEXT NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `collaborators` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `title` TEXT NOT NULL, `bio` TEXT NOT NULL, `photo_url` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `latest_settings` (`key` TEXT NOT NULL, `album_id` INTEGER, `video_id` INTEGER, `track_ids_json` TEXT NOT NULL, PRIMARY KEY(`key`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '71ad1c673f0d6f0179ee27b4b5f15d79')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `albums`")
        connection.execSQL("DROP TABLE IF EXISTS `tracks`")
        connection.execSQL("DROP TABLE IF EXISTS `catalog_metadata`")
        connection.execSQL("DROP TABLE IF EXISTS `videos`")
        connection.execSQL("DROP TABLE IF EXISTS `collaborators`")
        connection.execSQL("DROP TABLE IF EXISTS `latest_settings`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsAlbums: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAlbums.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("slug", TableInfo.Column("slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("cover_url", TableInfo.Column("cover_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("release_date", TableInfo.Column("release_date", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("track_count", TableInfo.Column("track_count", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("subtitle", TableInfo.Column("subtitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAlbums.put("category_name", TableInfo.Column("category_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAlbums: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAlbums: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAlbums: TableInfo = TableInfo("albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums)
        val _existingAlbums: TableInfo = TableInfo.read(connection, "albums")
        if (!_infoAlbums.equals(_existingAlbums)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |albums(com.peldenia.music.data.local.AlbumEntity).
              | Expected:
              |""".trimMargin() + _infoAlbums + """
              |
              | Found:
              |""".trimMargin() + _existingAlbums)
        }
        val _columnsTracks: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTracks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("slug", TableInfo.Column("slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("album_id", TableInfo.Column("album_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("category_ids_json", TableInfo.Column("category_ids_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("cover_url", TableInfo.Column("cover_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("duration_seconds", TableInfo.Column("duration_seconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("album_title", TableInfo.Column("album_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("audio_url", TableInfo.Column("audio_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("lyrics_lrc", TableInfo.Column("lyrics_lrc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("lyrics_language", TableInfo.Column("lyrics_language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("lyrics_translation_lrc", TableInfo.Column("lyrics_translation_lrc", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("category_names_json", TableInfo.Column("category_names_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("mv_video_slugs_json", TableInfo.Column("mv_video_slugs_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("detail_revision", TableInfo.Column("detail_revision", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("original_track_id", TableInfo.Column("original_track_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("has_ot_versions", TableInfo.Column("has_ot_versions", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("accompaniment_of_track_id", TableInfo.Column("accompaniment_of_track_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("has_accompaniments", TableInfo.Column("has_accompaniments", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTracks.put("accompaniment_url", TableInfo.Column("accompaniment_url", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTracks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysTracks.add(TableInfo.ForeignKey("albums", "CASCADE", "NO ACTION", listOf("album_id"), listOf("id")))
        val _indicesTracks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesTracks.add(TableInfo.Index("index_tracks_album_id", false, listOf("album_id"), listOf("ASC")))
        val _infoTracks: TableInfo = TableInfo("tracks", _columnsTracks, _foreignKeysTracks, _indicesTracks)
        val _existingTracks: TableInfo = TableInfo.read(connection, "tracks")
        if (!_infoTracks.equals(_existingTracks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tracks(com.peldenia.music.data.local.TrackEntity).
              | Expected:
              |""".trimMargin() + _infoTracks + """
              |
              | Found:
              |""".trimMargin() + _existingTracks)
        }
        val _columnsCatalogMetadata: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCatalogMetadata.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCatalogMetadata.put("revision", TableInfo.Column("revision", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCatalogMetadata: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCatalogMetadata: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCatalogMetadata: TableInfo = TableInfo("catalog_metadata", _columnsCatalogMetadata, _foreignKeysCatalogMetadata, _indicesCatalogMetadata)
        val _existingCatalogMetadata: TableInfo = TableInfo.read(connection, "catalog_metadata")
        if (!_infoCatalogMetadata.equals(_existingCatalogMetadata)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |catalog_metadata(com.peldenia.music.data.local.CatalogMetadataEntity).
              | Expected:
              |""".trimMargin() + _infoCatalogMetadata + """
              |
              | Found:
              |""".trimMargin() + _existingCatalogMetadata)
        }
        val _columnsVideos: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVideos.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("slug", TableInfo.Column("slug", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("album_id", TableInfo.Column("album_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("cover_url", TableInfo.Column("cover_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("video_url", TableInfo.Column("video_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("published_at", TableInfo.Column("published_at", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("category_name", TableInfo.Column("category_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideos.put("album_title", TableInfo.Column("album_title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideos: TableInfo = TableInfo("videos", _columnsVideos, _foreignKeysVideos, _indicesVideos)
        val _existingVideos: TableInfo = TableInfo.read(connection, "videos")
        if (!_infoVideos.equals(_existingVideos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |videos(com.peldenia.music.data.local.VideoEntity).
              | Expected:
              |""".trimMargin() + _infoVideos + """
              |
              | Found:
              |""".trimMargin() + _existingVideos)
        }
        val _columnsCollaborators: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCollaborators.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollaborators.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollaborators.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollaborators.put("bio", TableInfo.Column("bio", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollaborators.put("photo_url", TableInfo.Column("photo_url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCollaborators.put("sort_order", TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCollaborators: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCollaborators: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCollaborators: TableInfo = TableInfo("collaborators", _columnsCollaborators, _foreignKeysCollaborators, _indicesCollaborators)
        val _existingCollaborators: TableInfo = TableInfo.read(connection, "collaborators")
        if (!_infoCollaborators.equals(_existingCollaborators)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |collaborators(com.peldenia.music.data.local.CollaboratorEntity).
              | Expected:
              |""".trimMargin() + _infoCollaborators + """
              |
              | Found:
              |""".trimMargin() + _existingCollaborators)
        }
        val _columnsLatestSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsLatestSettings.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLatestSettings.put("album_id", TableInfo.Column("album_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLatestSettings.put("video_id", TableInfo.Column("video_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLatestSettings.put("track_ids_json", TableInfo.Column("track_ids_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLatestSettings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLatestSettings: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLatestSettings: TableInfo = TableInfo("latest_settings", _columnsLatestSettings, _foreignKeysLatestSettings, _indicesLatestSettings)
        val _existingLatestSettings: TableInfo = TableInfo.read(connection, "latest_settings")
        if (!_infoLatestSettings.equals(_existingLatestSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |latest_settings(com.peldenia.music.data.local.LatestSettingsEntity).
              | Expected:
              |""".trimMargin() + _infoLatestSettings + """
              |
              | Found:
              |""".trimMargin() + _existingLatestSettings)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "albums", "tracks", "catalog_metadata", "videos", "collaborators", "latest_settings")
  }

  public override fun clearAllTables() {
    super.performClear(true, "albums", "tracks", "catalog_metadata", "videos", "collaborators", "latest_settings")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CatalogDao::class, CatalogDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun catalogDao(): CatalogDao = _catalogDao.value
}
