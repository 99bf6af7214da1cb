package com.peldenia.music.data

import com.peldenia.music.data.local.AlbumEntity
import com.peldenia.music.model.Album
import kotlinx.coroutines.flow.FlowCollector

class AlbumMappingCollector(
    private val collector: FlowCollector<List<Album>>,
) : FlowCollector<List<AlbumEntity>> {
    override suspend fun emit(value: List<AlbumEntity>) {
        // The whole list is mapped per emission, order kept; empty lists still pass through.
        collector.emit(value.map { it.toDomain() })
    }
}
