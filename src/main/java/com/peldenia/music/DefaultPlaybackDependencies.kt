/*
 * Supplies playback with a catalog built once, at construction, that joins the catalog repository
 * with the download manager.
 */
package com.peldenia.music

import com.peldenia.music.data.CatalogRepository
import com.peldenia.music.download.SongDownloadManager
import com.peldenia.music.playback.PlaybackCatalog
import com.peldenia.music.playback.PlaybackDependencies

internal class DefaultPlaybackDependencies(
    repository: CatalogRepository,
    downloads: SongDownloadManager,
) : PlaybackDependencies {
    override val catalog: PlaybackCatalog = RepositoryPlaybackCatalog(repository, downloads)
}
