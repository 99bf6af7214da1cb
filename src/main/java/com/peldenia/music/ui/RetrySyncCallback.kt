/*
 * No-argument function object whose invocation calls retrySync on the view model.
 */
package com.peldenia.music.ui

internal class RetrySyncCallback(
    private val viewModel: LibraryViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.retrySync()
    }
}
