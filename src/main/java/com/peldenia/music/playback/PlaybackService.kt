package com.peldenia.music.playback

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs the listener on the cancelling thread, so job.cancel happens synchronously.
 */
private val directExecutor: Executor = Executor(Runnable::run)

/**
 * Runs [block] in this scope behind a [ListenableFuture] labelled [tag]; cancelling the
 * future cancels the job.
 */
internal fun <T> CoroutineScope.asListenableFuture(
    tag: String,
    block: suspend () -> T,
): ListenableFuture<T> = CallbackToFutureAdapter.getFuture { completer ->
    val job = launch {
        try {
            completer.set(block())
        } catch (cancellation: CancellationException) {
            // Must come before the generic `Throwable` handler below, or cancellation would
            // be reported as a failure.
            completer.setCancelled()
        } catch (failure: Throwable) {
            completer.setException(failure)
        }
    }
    // Cancelling the future cancels the job. Later completer calls on the finished future have no
    // effect.
    completer.addCancellationListener({ job.cancel() }, directExecutor)
    // The returned tag serves only as the future's debug label.
    tag
}
