/*
 * Presents a CollaboratorEntity list flow as a Collaborator list flow by routing upstream values
 * through CollaboratorMappingCollector.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.CollaboratorEntity
import com.peldenia.music.model.Collaborator
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CollaboratorMappingFlow(
    private val upstream: Flow<List<CollaboratorEntity>>,
) : Flow<List<Collaborator>> {
    override suspend fun collect(collector: FlowCollector<List<Collaborator>>) {
        // Nothing runs until collect is called, and each call starts a separate collection of
        // upstream.
        upstream.collect(CollaboratorMappingCollector(collector))
    }
}
