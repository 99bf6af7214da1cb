/*
 * Declares the Room database that keeps the local catalog in catalog.db and upgrades older files
 * to schema version 6. build registers one migration per version step; when an older file is
 * opened, Room runs the steps in order up to 6, then checks the tables against the six entities.
 * The 3→4, 4→5 and 5→6 steps also empty catalog_metadata. catalogDao is how callers reach the
 * tables.
 */
package com.peldenia.music.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version requires a matching Migration in build; Room throws on open when no migration
 * path reaches the new version and no destructive fallback is set.
 */
@Database(
    entities = [
        AlbumEntity::class,
        TrackEntity::class,
        CatalogMetadataEntity::class,
        VideoEntity::class,
        LatestSettingsEntity::class,
        CollaboratorEntity::class,
    ],
    version = 6,
    exportSchema = false,
)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao

    companion object {
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite only adds a NOT NULL column when it has a default, so existing album rows
                // get an empty string in each new column.
                db.execSQL("ALTER TABLE albums ADD COLUMN subtitle TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE albums ADD COLUMN description TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE albums ADD COLUMN category_name TEXT NOT NULL DEFAULT ''")
            }
        }

        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Column names, types and nullability must match VideoEntity or Room's check after
                // migration fails; album_id is the only nullable column.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS videos (" +
                        "id INTEGER NOT NULL, " +
                        "slug TEXT NOT NULL, " +
                        "title TEXT NOT NULL, " +
                        "album_id INTEGER, " +
                        "cover_url TEXT NOT NULL, " +
                        "video_url TEXT NOT NULL, " +
                        "description TEXT NOT NULL, " +
                        "published_at TEXT NOT NULL, " +
                        "sort_order INTEGER NOT NULL, " +
                        "category_name TEXT NOT NULL, " +
                        "album_title TEXT NOT NULL, " +
                        "PRIMARY KEY(id)" +
                        ")"
                )
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS collaborators (" +
                        "id INTEGER NOT NULL, " +
                        "name TEXT NOT NULL, " +
                        "title TEXT NOT NULL, " +
                        "bio TEXT NOT NULL, " +
                        "photo_url TEXT NOT NULL, " +
                        "sort_order INTEGER NOT NULL, " +
                        "PRIMARY KEY(id)" +
                        ")"
                )
                // `key` is quoted because KEY is an SQL keyword; album_id and video_id may be
                // NULL.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS latest_settings (" +
                        "`key` TEXT NOT NULL, " +
                        "album_id INTEGER, " +
                        "video_id INTEGER, " +
                        "track_ids_json TEXT NOT NULL, " +
                        "PRIMARY KEY(`key`)" +
                        ")"
                )
            }
        }

        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // original_track_id stays NULL for existing tracks, while has_ot_versions, a
                // boolean stored as 0 or 1, starts at 0.
                db.execSQL("ALTER TABLE tracks ADD COLUMN original_track_id INTEGER")
                db.execSQL("ALTER TABLE tracks ADD COLUMN has_ot_versions INTEGER NOT NULL DEFAULT 0")
                // Empties catalog_metadata, so no revision recorded before these columns existed
                // survives the upgrade.
                db.execSQL("DELETE FROM catalog_metadata")
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE tracks ADD COLUMN accompaniment_of_track_id INTEGER")
                db.execSQL("ALTER TABLE tracks ADD COLUMN has_accompaniments INTEGER NOT NULL DEFAULT 0")
                // Clears stored revisions again once the accompaniment columns exist.
                db.execSQL("DELETE FROM catalog_metadata")
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing tracks get an empty accompaniment_url.
                db.execSQL("ALTER TABLE tracks ADD COLUMN accompaniment_url TEXT NOT NULL DEFAULT ''")
                db.execSQL("DELETE FROM catalog_metadata")
            }
        }

        fun build(context: Context): CatalogDatabase {
            // Room opens the file on first use; a version-1 file then runs all five migrations in
            // order before any query.
            return Room.databaseBuilder(
                context,
                CatalogDatabase::class.java,
                "catalog.db",
            )
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6)
                .build()
        }
    }
}
