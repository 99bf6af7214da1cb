/*
 * Shows each collected string as a short snackbar with a fixed action label and a dismiss button.
 */
package com.peldenia.music.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

internal class SnackbarMessageCollector(
    private val snackbarHostState: SnackbarHostState,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Any snackbar already showing is dismissed first, so the new message does not wait behind
        // it.
        snackbarHostState.currentSnackbarData?.dismiss()
        snackbarHostState.showSnackbar(
            message = value,
            actionLabel = "关闭",
            withDismissAction = true,
            duration = SnackbarDuration.Short,
        )
    }
}
