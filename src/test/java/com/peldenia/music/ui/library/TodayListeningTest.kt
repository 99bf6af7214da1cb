package com.peldenia.music.ui.library

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Android's classes are on the test class path; outside Robolectric's sandbox they break the
// JVM's android.os.Build for the tests after this one.
@RunWith(RobolectricTestRunner::class)
class TodayListeningTest {
    @Test
    fun sameSeedGivesSamePicksOfDistinctIdsAndAnotherSeedReshuffles() {
        val ids = (1L..20L).toList() + listOf(3L, 3L, 7L)
        val picks = todayListeningTrackIds(ids, seed = 42L, count = 6)
        assertEquals(picks, todayListeningTrackIds(ids, seed = 42L, count = 6))
        assertEquals(6, picks.toSet().size)
        assertNotEquals(picks, todayListeningTrackIds(ids, seed = 43L, count = 6))
        // Fewer ids than asked for gives each once.
        assertEquals(listOf(3L, 7L), todayListeningTrackIds(listOf(3L, 7L, 3L), seed = 1L, count = 6).sorted())
    }
}
