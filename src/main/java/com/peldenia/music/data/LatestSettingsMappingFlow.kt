/*
 * Turns a flow of nullable LatestSettingsEntity into a non-null LatestSettings flow by collecting
 * upstream through LatestSettingsMappingCollector, which substitutes defaults for null.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.LatestSettingsEntity
import com.peldenia.music.model.LatestSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LatestSettingsMappingFlow(
    private val upstream: Flow<LatestSettingsEntity?>,
) : Flow<LatestSettings> {
    override suspend fun collect(collector: FlowCollector<LatestSettings>) {
        upstream.collect(LatestSettingsMappingCollector(collector))
    }
}
