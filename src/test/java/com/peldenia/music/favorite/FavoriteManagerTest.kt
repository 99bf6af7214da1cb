/*
 * Checks that toggle adds an id when it is absent and removes it when it is present, and that the
 * resulting set is saved so a second FavoriteManager on the same context reads it.
 */
package com.peldenia.music.favorite

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class FavoriteManagerTest {
    @Test
    fun toggledFavouritesStayInANewManager() {
        val context = RuntimeEnvironment.getApplication()
        val favorites = FavoriteManager(context)
        favorites.toggle(101)
        favorites.toggle(102)
        // The second toggle of 101 removes it again, leaving only 102.
        favorites.toggle(101)
        assertEquals(setOf(102L), favorites.trackIds.value)
        assertEquals(setOf(102L), FavoriteManager(context).trackIds.value)
    }
}
