/*
 * Binds a manager, context and album so that a suspending invoke shares that album's poster
 * through shareAlbumPoster.
 */
package com.peldenia.music.ui

import android.content.Context
import com.peldenia.music.model.Album
import com.peldenia.music.share.TrackShareManager

internal class AlbumPosterShareAction(
    private val manager: TrackShareManager,
    private val context: Context,
    private val album: Album,
) {
    suspend operator fun invoke() {
        manager.shareAlbumPoster(context, album)
    }
}
