/*
 * Reads and writes the catalog tables through Room: albums, tracks, videos, collaborators, catalog
 * metadata and latest settings. Each observe query returns a Flow that emits a fresh list whenever
 * its table changes, and the matching suspend query with the same ordering returns a single
 * snapshot. All inserts use REPLACE, so a row whose primary key already exists overwrites the
 * stored row. replaceCatalog clears and refills the content tables inside one transaction, so
 * observers see the whole new catalog only after it commits.
 */
package com.peldenia.music.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CatalogDao {
    /**
     * The later release_date comes first, with title breaking ties.
     */
    @Query("SELECT * FROM albums ORDER BY release_date DESC, title ASC")
    fun observeAlbums(): Flow<List<AlbumEntity>>

    /**
     * One-time read with the same ordering as observeAlbums.
     */
    @Query("SELECT * FROM albums ORDER BY release_date DESC, title ASC")
    suspend fun albums(): List<AlbumEntity>

    /**
     * Tracks are grouped by album and ordered by sort_order within it, with title breaking ties.
     */
    @Query("SELECT * FROM tracks ORDER BY album_id ASC, sort_order ASC, title ASC")
    fun observeTracks(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks ORDER BY album_id ASC, sort_order ASC, title ASC")
    suspend fun tracks(): List<TrackEntity>

    /**
     * Newest published_at comes first, with title breaking ties.
     */
    @Query("SELECT * FROM videos ORDER BY published_at DESC, title ASC")
    fun observeVideos(): Flow<List<VideoEntity>>

    @Query("SELECT * FROM collaborators ORDER BY name ASC")
    fun observeCollaborators(): Flow<List<CollaboratorEntity>>

    /**
     * Returns null when no metadata row has the given key.
     */
    @Query("SELECT * FROM catalog_metadata WHERE key = :key")
    suspend fun catalogMetadata(key: String = CatalogMetadataEntity.KEY): CatalogMetadataEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM catalog_metadata WHERE key = 'catalog-audio-sources')")
    suspend fun hasCatalog(): Boolean

    /**
     * Clears the whole table; callers pair it with the inserts in replaceCatalog.
     */
    @Query("DELETE FROM tracks")
    suspend fun deleteTracks()

    @Query("DELETE FROM albums")
    suspend fun deleteAlbums()

    @Query("DELETE FROM videos")
    suspend fun deleteVideos()

    @Query("DELETE FROM collaborators")
    suspend fun deleteCollaborators()

    /**
     * Emits null while no settings row exists for the key.
     */
    @Query("SELECT * FROM latest_settings WHERE key = :key")
    fun observeLatestSettings(key: String = LatestSettingsEntity.KEY): Flow<LatestSettingsEntity?>

    @Query("SELECT * FROM tracks WHERE album_id = :albumId ORDER BY sort_order ASC, title ASC")
    suspend fun tracksByAlbumId(albumId: Long): List<TrackEntity>

    /**
     * Returns null when no track has the id.
     */
    @Query("SELECT * FROM tracks WHERE id = :id LIMIT 1")
    suspend fun trackById(id: Long): TrackEntity?

    @Query("SELECT * FROM tracks WHERE id IN (:ids)")
    suspend fun tracksByIds(ids: List<Long>): List<TrackEntity>

    /**
     * With REPLACE, an album whose id already exists replaces the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlbums(albums: List<AlbumEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTracks(tracks: List<TrackEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertVideos(videos: List<VideoEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertCollaborators(collaborators: List<CollaboratorEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertMetadata(metadata: CatalogMetadataEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLatestSettings(settings: LatestSettingsEntity)

    /**
     * Matches rows by primary key, so a track whose id is not stored changes nothing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun updateTrack(track: TrackEntity)

    /**
     * Passes the track straight to updateTrack.
     */
    suspend fun updateTrackDetail(track: TrackEntity) {
        updateTrack(track)
    }

    /**
     * The transaction keeps the deletes and inserts together, so a failure rolls back to the
     * previous catalog rather than leaving emptied tables.
     */
    @Transaction
    suspend fun replaceCatalog(
        albums: List<AlbumEntity>,
        tracks: List<TrackEntity>,
        videos: List<VideoEntity> = emptyList(),
        collaborators: List<CollaboratorEntity> = emptyList(),
        latestSettings: LatestSettingsEntity = LatestSettingsEntity(
            albumId = null,
            videoId = null,
            trackIdsJson = "[]",
        ),
        metadata: CatalogMetadataEntity,
    ) {
        // Only the four content tables are cleared; settings and metadata are overwritten by key
        // below.
        deleteTracks()
        deleteAlbums()
        deleteVideos()
        deleteCollaborators()
        insertAlbums(albums)
        insertTracks(tracks)
        insertVideos(videos)
        insertCollaborators(collaborators)
        // By default this stores settings with no album, no video and an empty "[]" track list.
        upsertLatestSettings(latestSettings)
        upsertMetadata(metadata)
    }
}
