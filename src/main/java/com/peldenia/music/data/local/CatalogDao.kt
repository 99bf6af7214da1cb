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
     * Newest year comes first, then the later releaseDate within a year, with title breaking ties.
     */
    @Query("SELECT * FROM albums ORDER BY year DESC, releaseDate DESC, title ASC")
    fun observeAlbums(): Flow<List<AlbumEntity>>

    @Query("SELECT * FROM albums ORDER BY year DESC, releaseDate DESC, title ASC")
    suspend fun albums(): List<AlbumEntity>

    /**
     * SQLite sorts NULL first in ascending order. COALESCE to 999999 moves tracks with no disc or
     * track number after the numbered ones.
     */
    @Query("SELECT * FROM tracks ORDER BY albumId ASC, COALESCE(discNumber, 999999) ASC, COALESCE(trackNumber, 999999) ASC, title ASC")
    fun observeTracks(): Flow<List<TrackEntity>>

    @Query("SELECT * FROM tracks ORDER BY albumId ASC, COALESCE(discNumber, 999999) ASC, COALESCE(trackNumber, 999999) ASC, title ASC")
    suspend fun tracks(): List<TrackEntity>

    @Query("SELECT * FROM videos ORDER BY publishedAt DESC, title ASC")
    fun observeVideos(): Flow<List<VideoEntity>>

    @Query("SELECT * FROM artist_collaborators ORDER BY name ASC")
    fun observeCollaborators(): Flow<List<CollaboratorEntity>>

    /**
     * The default key must stay equal to the literal in hasCatalog, or the two will disagree.
     */
    @Query("SELECT * FROM catalog_metadata WHERE key = :key")
    suspend fun catalogMetadata(key: String = "catalog-audio-sources"): CatalogMetadataEntity?

    @Query("SELECT EXISTS(SELECT 1 FROM catalog_metadata WHERE key = 'catalog-audio-sources')")
    suspend fun hasCatalog(): Boolean

    @Query("DELETE FROM tracks")
    suspend fun deleteTracks()

    @Query("DELETE FROM albums")
    suspend fun deleteAlbums()

    @Query("DELETE FROM videos")
    suspend fun deleteVideos()

    @Query("DELETE FROM artist_collaborators")
    suspend fun deleteCollaborators()

    @Query("SELECT * FROM latest_settings WHERE key = :key")
    fun observeLatestSettings(key: String = "latest"): Flow<LatestSettingsEntity?>

    @Query("SELECT * FROM tracks WHERE albumId = :albumId ORDER BY COALESCE(discNumber, 999999) ASC, COALESCE(trackNumber, 999999) ASC, title ASC")
    suspend fun tracksByAlbumId(albumId: Long): List<TrackEntity>

    @Query("SELECT * FROM tracks WHERE id = :id LIMIT 1")
    suspend fun trackById(id: Long): TrackEntity?

    @Query("SELECT * FROM tracks WHERE id IN (:ids)")
    suspend fun tracksByIds(ids: List<Long>): List<TrackEntity>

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

    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertTrack(track: TrackEntity)

    suspend fun updateTrackDetail(track: TrackEntity) {
        upsertTrack(track)
    }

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
        // One transaction wraps the deletes and inserts, so observers never see a half-replaced
        // catalog. Metadata is written last, and hasCatalog checks that row, so a catalog counts
        // as present only once the whole replacement commits.
        deleteTracks()
        deleteAlbums()
        deleteVideos()
        deleteCollaborators()
        insertAlbums(albums)
        insertTracks(tracks)
        insertVideos(videos)
        insertCollaborators(collaborators)
        upsertLatestSettings(latestSettings)
        upsertMetadata(metadata)
    }
}
