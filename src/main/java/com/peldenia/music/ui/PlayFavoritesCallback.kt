/*
 * Function object that hands a list of track summaries to the view model's playFavorites.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.TrackSummary

internal class PlayFavoritesCallback(
    private val viewModel: LibraryViewModel,
) : (List<TrackSummary>) -> Unit {
    override fun invoke(tracks: List<TrackSummary>) {
        viewModel.playFavorites(tracks)
    }
}
