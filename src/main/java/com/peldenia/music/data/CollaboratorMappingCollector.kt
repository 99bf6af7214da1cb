package com.peldenia.music.data

import com.peldenia.music.data.local.CollaboratorEntity
import com.peldenia.music.model.Collaborator
import kotlinx.coroutines.flow.FlowCollector

class CollaboratorMappingCollector(
    private val collector: FlowCollector<List<Collaborator>>,
) : FlowCollector<List<CollaboratorEntity>> {
    override suspend fun emit(value: List<CollaboratorEntity>) {
        // emit suspends until downstream handles the mapped list, so upstream waits too.
        collector.emit(value.map { entity -> entity.toDomain() })
    }
}
