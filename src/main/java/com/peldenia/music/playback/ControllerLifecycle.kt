/*
 * Resolves a controller that is built asynchronously and runs all its callbacks on one executor.
 * When the future completes, the init listener stores the controller and passes it to onReady.
 * execute adds its own listener to the same future, so actions run once the controller resolves.
 * close sets a shared flag once, then on the executor gives onClosing the stored controller, which
 * may be null, and releases the future. A cancelled future is ignored silently; other failures
 * reach onError only while the lifecycle is open.
 */
package com.peldenia.music.playback

import com.google.common.util.concurrent.ListenableFuture
import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

class ControllerLifecycle<T : Any>(
    private val controllerFuture: ListenableFuture<T>,
    private val controllerExecutor: Executor,
    private val onReady: (T) -> Unit,
    private val onClosing: (T?) -> Unit,
    private val onError: (Throwable) -> Unit,
    private val releaseFuture: (ListenableFuture<T>) -> Unit,
) : Closeable {
    @Volatile
    private var controller: T? = null
    private val closed = AtomicBoolean(false)
    private val releaseScheduled = AtomicBoolean(false)

    init {
        controllerFuture.addListener({
            if (closed.get()) return@addListener
            val readyController = getControllerOrNull() ?: return@addListener
            // closed is checked again after the blocking get because close may run while the get
            // waits, and a controller that arrives after close is never stored or announced.
            if (closed.get()) return@addListener
            controller = readyController
            if (!closed.get()) {
                onReady(readyController)
            }
        }, controllerExecutor)
    }

    fun execute(action: (T) -> Unit) {
        if (closed.get()) return
        controllerFuture.addListener({
            if (closed.get()) return@addListener
            val readyController = getControllerOrNull() ?: return@addListener
            if (!closed.get()) {
                action(readyController)
            }
        }, controllerExecutor)
    }

    override fun close() {
        if (!closed.compareAndSet(false, true)) return
        controllerExecutor.execute {
            onClosing(controller)
            controller = null
            if (releaseScheduled.compareAndSet(false, true)) {
                releaseFuture(controllerFuture)
            }
        }
    }

    private fun getControllerOrNull(): T? {
        return try {
            controllerFuture.get()
        } catch (_: CancellationException) {
            null
        } catch (throwable: Throwable) {
            if (!closed.get()) {
                onError(throwable.cause ?: throwable)
            }
            null
        }
    }
}
