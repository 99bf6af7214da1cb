/*
 * Remembers every id it has returned, so repeated calls never return the same id twice.
 */
package com.peldenia.music.ui

/**
 * 从列表前 limit 个不重复的 id 中，只返回此前尚未调度过的 id。
 */
class TrackPrefetchGate(private val limit: Int = 8) {
    private val scheduledTrackIds = linkedSetOf<Long>()

    /**
     * Synchronized because the filter adds to the shared set. A negative limit yields an empty
     * list.
     */
    @Synchronized
    fun takeNew(trackIds: List<Long>): List<Long> =
        trackIds.distinct()
            .take(limit.coerceAtLeast(0))
            .filter(scheduledTrackIds::add)
}
