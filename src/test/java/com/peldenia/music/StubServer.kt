package com.peldenia.music

import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Runs stubs/CatalogServer.java, the stand-in for the app's server, on a free local port. [lines]
 * collects what it prints: one line per request ("<time> GET /path -> 200, ...") and one
 * "analytics: {...}" line per event.
 */
class StubServer(vararg args: String) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port/"
    val lines = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder(
        "${System.getProperty("java.home")}/bin/java", "stubs/CatalogServer.java", "$port", *args,
    ).redirectErrorStream(true).start()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
        val deadline = System.currentTimeMillis() + 120_000
        while (lines.none { it.contains("listening") }) {
            check(process.isAlive && System.currentTimeMillis() < deadline) { "stub server did not start: $lines" }
            Thread.sleep(50)
        }
    }

    /** The logged requests whose path starts with [path], e.g. "/api/app/v1/catalog". */
    fun requests(path: String): List<String> = lines.filter { it.contains(" $path") }

    /** The server logs a request after answering it: waits until [count] of them are logged. */
    fun awaitRequests(path: String, count: Int): List<String> {
        val deadline = System.currentTimeMillis() + 10_000
        while (requests(path).size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
        return requests(path)
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
