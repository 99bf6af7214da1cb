/*
 * Keeps favourite track ids in private shared preferences and exposes them as a StateFlow; toggle
 * flips one id, saves the set, then publishes it.
 */
package com.peldenia.music.favorite

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class FavoriteManager(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences("favorite-tracks", Context.MODE_PRIVATE)

    /**
     * Read once at construction.
     */
    private val mutableTrackIds = MutableStateFlow(load())
    val trackIds: StateFlow<Set<Long>> = mutableTrackIds.asStateFlow()

    fun toggle(trackId: Long) {
        // Works on a copy; add returns false for an id already present, so it is removed.
        val nextIds = mutableTrackIds.value.toMutableSet().also { ids ->
            if (!ids.add(trackId)) {
                ids.remove(trackId)
            }
        }
        preferences.edit()
            .putStringSet(KEY_IDS, nextIds.map { it.toString() }.toSet())
            .apply()
        mutableTrackIds.value = nextIds
    }

    private fun load(): Set<Long> {
        // Ids are stored as strings; ones that do not parse as Long are dropped.
        return preferences.getStringSet(KEY_IDS, emptySet())
            .orEmpty()
            .mapNotNull { it.toLongOrNull() }
            .toSet()
    }

    private companion object {
        const val KEY_IDS = "track_ids"
    }
}
