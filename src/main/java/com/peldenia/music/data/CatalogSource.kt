/*
 * Declares the catalog contract: live flows of catalog data, per-id track lookups, and a sync that
 * reports a SyncResult.
 */
package com.peldenia.music.data

import com.peldenia.music.model.Album
import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.LatestSettings
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

interface CatalogSource {
    fun observeAlbums(): Flow<List<Album>>
    fun observeTracks(): Flow<List<TrackSummary>>
    fun observeVideos(): Flow<List<VideoSummary>>
    fun observeCollaborators(): Flow<List<Collaborator>>
    fun observeLatestSettings(): Flow<LatestSettings>
    /**
     * Takes only the first emitted track list, suspending until one arrives, so use sees one
     * snapshot and no later updates.
     */
    suspend fun <T> withTrackSnapshot(use: (List<TrackSummary>) -> T): T = use(observeTracks().first())
    suspend fun trackForPlayback(id: Long): Track?
    suspend fun originalTrackForPlayback(id: Long): Track? = trackForPlayback(id)
    /**
     * By default a download resolves the same track as playback unless an implementation overrides
     * this.
     */
    suspend fun trackForDownload(id: Long): Track? = trackForPlayback(id)
    suspend fun sync(force: Boolean = false): SyncResult
}
