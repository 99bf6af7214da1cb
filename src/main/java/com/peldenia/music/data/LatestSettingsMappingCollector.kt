/*
 * Converts nullable LatestSettingsEntity values into LatestSettings and hands them to a downstream
 * collector.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.LatestSettingsEntity
import com.peldenia.music.model.LatestSettings
import kotlinx.coroutines.flow.FlowCollector

class LatestSettingsMappingCollector(
    private val collector: FlowCollector<LatestSettings>,
) : FlowCollector<LatestSettingsEntity?> {
    override suspend fun emit(value: LatestSettingsEntity?) {
        // A null entity becomes a default-constructed LatestSettings, so downstream never receives
        // null.
        val settings = value?.toDomain() ?: LatestSettings()
        collector.emit(settings)
    }
}
