/*
 * Function object that forwards a possibly null album id to onAlbumSelected.
 */
package com.peldenia.music.ui

internal class AlbumSelectedCallback(
    private val viewModel: LibraryViewModel,
) : (Long?) -> Unit {
    override fun invoke(albumId: Long?) {
        viewModel.onAlbumSelected(albumId)
    }
}
