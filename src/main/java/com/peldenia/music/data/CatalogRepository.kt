/*
 * Keeps a local copy of the music catalog and brings it up to date from the remote API. Observers
 * and cached reads map DAO rows to domain models. sync asks for the catalog using the stored
 * revision and replaces every stored table in one DAO call, keeping playable track detail that the
 * new bundle lacks. Playback and download lookups read a track's row, fetch fresh detail when
 * needed and write it back. refreshMutex makes syncs, snapshots and detail refreshes take turns.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.CatalogDao
import com.peldenia.music.data.local.CatalogMetadataEntity
import com.peldenia.music.data.local.TrackEntity
import com.peldenia.music.data.remote.AppApi
import com.peldenia.music.data.remote.CatalogHttpResult
import com.peldenia.music.model.Album
import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.LatestSettings
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CatalogRepository(
    private val dao: CatalogDao,
    private val api: AppApi,
) : CatalogSource {
    // Serializes catalog syncs, track snapshots and track detail refreshes.
    private val refreshMutex = Mutex()

    override fun observeAlbums(): Flow<List<Album>> {
        return dao.observeAlbums().map { albums -> albums.map { it.toDomain() } }
    }

    suspend fun cachedAlbums(): List<Album> {
        return dao.albums().map { it.toDomain() }
    }

    override fun observeTracks(): Flow<List<TrackSummary>> {
        return dao.observeTracks().map { tracks -> tracks.map { it.toSummaryDomain() } }
    }

    override fun observeVideos(): Flow<List<VideoSummary>> {
        return dao.observeVideos().map { videos -> videos.map { it.toDomain() } }
    }

    override fun observeCollaborators(): Flow<List<Collaborator>> {
        return dao.observeCollaborators().map { people -> people.map { it.toDomain() } }
    }

    override fun observeLatestSettings(): Flow<LatestSettings> {
        return LatestSettingsMappingFlow(dao.observeLatestSettings())
    }

    suspend fun cachedTracks(albumId: Long? = null): List<TrackSummary> {
        val tracks = if (albumId == null) dao.tracks() else dao.tracksByAlbumId(albumId)
        return tracks.map { it.toSummaryDomain() }
    }

    /**
     * The lock is held while use runs, so the list it sees cannot be swapped out by a sync or
     * changed by a detail refresh partway through.
     */
    override suspend fun <T> withTrackSnapshot(use: (List<TrackSummary>) -> T): T {
        refreshMutex.withLock {
            return use(cachedTracks())
        }
    }

    override suspend fun sync(force: Boolean): SyncResult {
        return refreshMutex.withLock {
            // The revision is read under the lock, so the conditional request always matches the
            // rows that replaceCatalog will overwrite.
            val cachedRevision = dao.catalogMetadata()?.revision
            try {
                // A forced sync sends no revision, so the request is not tied to the cached
                // catalog.
                when (val result = api.getCatalog(if (force) null else cachedRevision)) {
                    CatalogHttpResult.NotModified -> SyncResult.NotModified
                    is CatalogHttpResult.Modified -> {
                        val bundle = result.body
                        // Playable rows are read before replaceCatalog overwrites them. Only ids
                        // present in the new bundle are looked up.
                        val preserved = preservePlayableDetails(bundle.tracks.map { it.id })
                        val details = bundle.trackDetails.associateBy { it.id }
                        dao.replaceCatalog(
                            albums = bundle.albums.map { it.toEntity() },
                            tracks = bundle.tracks.map { summary ->
                                val withoutStream = summary.toEntity()
                                // Detail carried in the bundle wins and is stamped with the
                                // bundle's revision. Otherwise the new summary row is merged with
                                // the earlier playable row. For example, a track 5 that has no
                                // bundled detail keeps its cached audio detail.
                                details[summary.id]?.toTrackEntity(
                                    withoutStream,
                                    bundle.catalogRevision,
                                ) ?: withoutStream.mergePlayableDetail(preserved[summary.id])
                            },
                            videos = bundle.videos.map { it.toEntity() },
                            collaborators = bundle.collaborators.map { it.toEntity() },
                            latestSettings = bundle.latestSettings.toEntity(),
                            metadata = CatalogMetadataEntity(revision = bundle.catalogRevision),
                        )
                        SyncResult.Updated(bundle.catalogRevision)
                    }
                }
            } catch (error: IOException) {
                // Only IOException is caught; any other error propagates. The result reports
                // whether an older catalog is still stored.
                SyncResult.Failed(cachedDataAvailable = dao.hasCatalog())
            }
        }
    }

    override suspend fun trackForPlayback(id: Long): Track {
        val cachedRevision = dao.catalogMetadata()?.revision
        val cached = cachedTrack(id)
        // This fast path runs without the lock, so an already playable track never waits behind a
        // sync.
        if (cached.isPlayableAt(cachedRevision)) return cached.toDomain()

        refreshMutex.withLock {
            val currentRevision = dao.catalogMetadata()?.revision
            val current = cachedTrack(id)
            // The check is repeated under the lock, because another coroutine may have refreshed
            // this track or synced while this one waited.
            if (current.isPlayableAt(currentRevision)) return current.toDomain()
            return try {
                // A missing row throws from cachedTrack before this try, so that error reaches the
                // caller without the fallback.
                refreshTrack(current, currentRevision)
            } catch (error: IOException) {
                // Fall back to the cached detail when the refresh fails; a track
                // without playable detail rethrows the original error.
                if (current.hasPlayableDetail()) current.toDomain() else throw error
            }
        }
    }

    /**
     * Unlike playback, a download always fetches fresh detail and has no cached fallback when the
     * fetch fails.
     */
    override suspend fun trackForDownload(id: Long): Track {
        refreshMutex.withLock {
            val cached = cachedTrack(id)
            val revision = dao.catalogMetadata()?.revision
            return refreshTrack(cached, revision)
        }
    }

    private suspend fun cachedTrack(id: Long): TrackEntity {
        return dao.trackById(id) ?: throw IOException("Track $id is not present in the cached catalog.")
    }

    private fun TrackEntity.isPlayableAt(revision: String?): Boolean {
        // With no stored or a blank revision, any playable detail is enough; otherwise the detail
        // must match the given revision.
        return if (revision.isNullOrBlank()) hasPlayableDetail() else hasPlayableDetailFor(revision)
    }

    private suspend fun refreshTrack(current: TrackEntity, revision: String?): Track {
        val detail = when {
            // A null revision, or one without the "legacy:" prefix, fetches the single track.
            // Legacy revisions fetch the full catalog and take the track's detail from it. They
            // fall back to getTrack when the response is not Modified or the track is absent.
            revision?.startsWith("legacy:") != true -> api.getTrack(current.id)
            else -> (api.getCatalog(null) as? CatalogHttpResult.Modified)
                ?.body
                ?.trackDetails
                ?.firstOrNull { it.id == current.id }
                ?: api.getTrack(current.id)
        }
        // A blank audio URL throws before anything is written, so the cached row stays unchanged.
        if (detail.audioUrl.isBlank()) {
            throw IOException("Track ${current.id} has no audio source.")
        }
        // When no revision is stored, the detail is stamped with an empty string.
        val updated = detail.toTrackEntity(current, revision.orEmpty())
        dao.updateTrackDetail(updated)
        return updated.toDomain()
    }

    override suspend fun originalTrackForPlayback(id: Long): Track {
        val cached = dao.trackById(id)
        // Any playable detail is accepted here, whatever its revision. Only when none exists does
        // it fall back to the revision-checked lookup.
        if (cached?.hasPlayableDetail() == true) return cached.toDomain()
        return trackForPlayback(id)
    }

    suspend fun tracksForPlayback(ids: List<Long>): Map<Long, Track> {
        if (ids.isEmpty()) return emptyMap()
        val revision = dao.catalogMetadata()?.revision
        // Ids without a cached row are left out of the result, and duplicate ids are queried once.
        val cachedEntities = dao.tracksByIds(ids.distinct())
        val cachedTracks = cachedEntities
            .filter { it.hasPlayableDetailFor(revision) }
            .associate { it.id to it.toDomain() }
            .toMutableMap()
        // Tracks without playable detail for the current revision are refreshed one by one.
        val missing = cachedEntities.filterNot { cachedTracks.containsKey(it.id) }
        // Each refresh runs in turn and takes the lock itself. One IOException ends the whole
        // call, and the tracks collected so far are discarded.
        for (row in missing) {
            cachedTracks[row.id] = trackForPlayback(row.id)
        }
        return cachedTracks
    }

    suspend fun prefetchTrack(id: Long) {
        // Warms the cached track detail; any failure is ignored.
        runCatching { trackForPlayback(id) }
    }

    private suspend fun preservePlayableDetails(trackIds: List<Long>): Map<Long, TrackEntity> {
        // An empty id list skips the DAO query.
        if (trackIds.isEmpty()) return emptyMap()
        return dao.tracksByIds(trackIds)
            .filter { it.hasPlayableDetail() }
            .associateBy { it.id }
    }
}
