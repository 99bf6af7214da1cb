/*
 * Exposes an AlbumEntity list flow as an Album list flow.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.AlbumEntity
import com.peldenia.music.model.Album
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AlbumMappingFlow(
    private val upstream: Flow<List<AlbumEntity>>,
) : Flow<List<Album>> {
    override suspend fun collect(collector: FlowCollector<List<Album>>) {
        // Each call to collect starts its own upstream collection through a new
        // AlbumMappingCollector that wraps the caller's collector.
        upstream.collect(AlbumMappingCollector(collector))
    }
}
