/*
 * Adapts the repository to the playback catalog: listings come straight from the repository's
 * cache, while tracks meant for playback first pass through the download manager's localize.
 */
package com.peldenia.music

import com.peldenia.music.data.CatalogRepository
import com.peldenia.music.download.SongDownloadManager
import com.peldenia.music.model.Album
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.playback.PlaybackCatalog

internal class RepositoryPlaybackCatalog(
    private val repository: CatalogRepository,
    private val downloads: SongDownloadManager,
) : PlaybackCatalog {
    override suspend fun albums(): List<Album> = repository.cachedAlbums()

    override suspend fun tracks(albumId: Long?): List<TrackSummary> = repository.cachedTracks(albumId)

    override suspend fun trackForPlayback(id: Long): Track =
        downloads.localize(repository.trackForPlayback(id))

    /**
     * Keys stay as the repository returned them; only each track value is localized, one at a
     * time.
     */
    override suspend fun tracksForPlayback(ids: List<Long>): Map<Long, Track> =
        repository.tracksForPlayback(ids).mapValues { (_, track) -> downloads.localize(track) }
}
