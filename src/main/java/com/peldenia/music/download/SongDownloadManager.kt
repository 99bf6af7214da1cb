/*
 * Downloads song audio into app-private storage, records each finished file in shared preferences,
 * and exposes per-song status, progress, stored bytes, pending source changes and one-off events
 * as flows. Each request goes through enqueue, which marks the song Downloading and launches an IO
 * coroutine. That coroutine takes one of two semaphore permits, resolves the full track and
 * streams it into a ".part" file through transfer, resuming with an HTTP Range request when
 * possible. A source version is the SHA-256 hex of an http(s) audio URL. Final status is chosen
 * under the manager's monitor, the same lock held by reconcileSources, remove, localize and
 * dismissUpdates.
 */
package com.peldenia.music.download

import android.content.Context
import android.net.Uri
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request

class SongDownloadManager(
    context: Context,
    private val client: OkHttpClient = OkHttpClient()
) {
    private val appContext = context.applicationContext
    /**
     * Finished files are named "trackId.version.extension" in this folder, so removePartials can
     * find a song's leftovers by the id prefix.
     */
    private val directory = appContext.filesDir.resolve("downloaded-songs").apply { mkdirs() }
    /**
     * Keys used: a bare numeric id maps to the finished file's absolute path, "source_id" to its
     * version hash, "task_id" to a Downloading or Failed status name, and "update_id" to a
     * pending-update flag.
     */
    private val preferences = appContext.getSharedPreferences("song-downloads", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Ids with a launched job that has not reached its finally block; add returning false is what
     * rejects a duplicate enqueue, and remove refuses to touch these ids.
     */
    private val activeDownloads = ConcurrentHashMap.newKeySet<Long>()
    /**
     * Held in memory only and filled by reconcileSources, so until that runs no id has a catalog
     * version and the stale check in enqueue never fires.
     */
    private val catalogVersions = mutableMapOf<Long, String>()
    // At most two transfers run at the same time.
    private val downloadSlots = Semaphore(permits = 2)
    private data class DownloadedFile(
        val file: File,
        val version: String,
        val track: Track
    )

    /**
     * Property initializers run in order, so preferences and directory already exist when
     * loadStatuses and loadStorageBytes read them.
     */
    private val mutableStatuses = MutableStateFlow(loadStatuses())
    val statuses: StateFlow<Map<Long, SongDownloadStatus>> = mutableStatuses.asStateFlow()
    private val mutableProgress = MutableStateFlow<Map<Long, Int>>(emptyMap())
    val progress: StateFlow<Map<Long, Int>> = mutableProgress.asStateFlow()
    private val mutableStorageBytes = MutableStateFlow(loadStorageBytes())
    val storageBytes: StateFlow<Long> = mutableStorageBytes.asStateFlow()
    /**
     * Events go out through tryEmit, which never suspends; with no collector an event is dropped,
     * and if slow collectors fill the 16-slot buffer it is lost.
     */
    private val mutableEvents = MutableSharedFlow<SongDownloadEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<SongDownloadEvent> = mutableEvents.asSharedFlow()
    /**
     * Restores pending ids from "update_" keys whose suffix parses as a Long.
     */
    private val mutablePendingUpdates = MutableStateFlow(
        preferences.all.keys
            .filter { it.startsWith("update_") }
            .mapNotNull { it.removePrefix("update_").toLongOrNull() }
            .toSet()
    )
    /** Song ids whose local file no longer matches the current catalog source. */
    val pendingUpdates: StateFlow<Set<Long>> = mutablePendingUpdates.asStateFlow()

    /** Invalidates only the files whose authoritative audio URLs changed. */
    @Synchronized
    fun reconcileSources(tracks: List<TrackSummary>): List<TrackSummary> {
        // URLs that are not http(s) are skipped without recording a version; songs with no usable
        // stored file only get their catalog version recorded. A stored file is invalidated when
        // its saved version differs, including when none was saved, since null never equals a
        // hash.
        val changed = mutableListOf<TrackSummary>()
        tracks.forEach { track ->
            val version = sourceVersion(track.audioUrl) ?: return@forEach
            catalogVersions[track.id] = version
            val cached = localFile(track.id) ?: return@forEach
            if (preferences.getString("source_${track.id}", null) == version) return@forEach
            cached.delete()
            preferences.edit()
                .remove(track.id.toString())
                .remove("source_${track.id}")
                .apply()
            updateStatus(track.id, SongDownloadStatus.NotDownloaded)
            updateProgress(track.id, null)
            markUpdate(track.id)
            changed += track
        }
        // Stored bytes are recomputed only when at least one file was deleted.
        if (changed.isNotEmpty()) mutableStorageBytes.value = loadStorageBytes()
        return changed
    }

    @Synchronized
    fun dismissUpdates(ids: Collection<Long>) {
        // Clears flags both in preferences and in memory; ids that were never flagged are a no-op.
        preferences.edit().apply {
            ids.forEach { remove("update_$it") }
            apply()
        }
        mutablePendingUpdates.update { it - ids.toSet() }
    }

    /**
     * Holds no lock itself; both callers, reconcileSources and the job's finally block, already
     * hold the manager's monitor.
     */
    private fun markUpdate(id: Long) {
        preferences.edit().putBoolean("update_$id", true).apply()
        mutablePendingUpdates.update { it + id }
    }

    /**
     * The track is already resolved, so the lambda just returns it and no lookup happens inside
     * the permit.
     */
    fun download(track: Track) {
        enqueue(track.summary, announce = true) { track }
    }

    fun download(summary: TrackSummary, resolve: suspend (Long) -> Track) {
        enqueue(summary, announce = true) { resolve(summary.id) }
    }

    /**
     * Filtering happens outside the lock, and enqueue checks again under it. One summary event
     * names the first id and the batch size, and each entry is then enqueued silently.
     */
    fun downloadAlbum(tracks: List<TrackSummary>, resolve: suspend (Long) -> Track) {
        val batch = tracks.distinctBy { it.id }.filter {
            status(it.id) != SongDownloadStatus.Downloaded && it.id !in activeDownloads
        }
        if (batch.isEmpty()) return
        mutableEvents.tryEmit(
            SongDownloadEvent(
                batch.first().id,
                "已加入下载队列，共 ${batch.size} 首"
            )
        )
        batch.forEach { enqueue(it, announce = false) { resolve(it.id) } }
    }

    private fun enqueue(
        summary: TrackSummary,
        announce: Boolean,
        resolve: suspend () -> Track
    ) {
        synchronized(this) {
            // A Downloaded song returns before add, so it never enters the active set; a second
            // request for a running song fails add and does nothing.
            if (status(summary.id) == SongDownloadStatus.Downloaded || !activeDownloads.add(summary.id)) return
            updateStatus(summary.id, SongDownloadStatus.Downloading)
            updateProgress(summary.id, 0)
            if (announce) {
                mutableEvents.tryEmit(
                    SongDownloadEvent(summary.id, "开始下载《${summary.title}》")
                )
            }
            // launch returns at once; the job body runs on an IO thread outside this synchronized
            // block.
            scope.launch {
                var downloaded: DownloadedFile? = null
                var requestVersion: String? = null
                try {
                    downloaded = downloadSlots.withPermit {
                        // Read after the permit is acquired, so the stale check compares against
                        // the catalog version seen when the transfer actually began rather than
                        // when it was queued.
                        requestVersion = synchronized(this@SongDownloadManager) {
                            catalogVersions[summary.id]
                        }
                        // resolve runs while the permit is held, so lookups count against the two
                        // slots.
                        val track = resolve()
                        val version = sourceVersion(track.audioUrl)
                            ?: throw IOException("No remote audio source")
                        DownloadedFile(transfer(track, version), version, track)
                    }
                } catch (error: Exception) {
                    // Cancellation is rethrown so it propagates; finally still runs and records
                    // Failed because downloaded stays null.
                    if (error is CancellationException) throw error
                    mutableEvents.tryEmit(
                        SongDownloadEvent(
                            summary.id,
                            "《${summary.title}》下载失败，请检查网络后重试"
                        )
                    )
                } finally {
                    synchronized(this@SongDownloadManager) {
                        activeDownloads.remove(summary.id)
                        // Example: the catalog version is A at start, reconcileSources changes it
                        // to B mid-transfer, and the file came from URL hash A. B differs from
                        // both, so the file is deleted and flagged, and the song becomes
                        // NotDownloaded. If resolve had already returned the B URL, the file is
                        // kept.
                        val status = when {
                            downloaded == null -> SongDownloadStatus.Failed
                            catalogVersions[summary.id]?.let { current ->
                                current != requestVersion && current != downloaded!!.version
                            } == true -> {
                                downloaded!!.file.delete()
                                updateProgress(summary.id, null)
                                markUpdate(summary.id)
                                SongDownloadStatus.NotDownloaded
                            }
                            else -> {
                                // Records path and version, then deletes this id's leftover
                                // partials, including ones from other versions, and clears any
                                // pending flag.
                                val completed = downloaded!!
                            preferences.edit()
                                .putString(summary.id.toString(), completed.file.absolutePath)
                                .putString("source_${summary.id}", completed.version)
                                .apply()
                            removePartials(summary.id)
                            dismissUpdates(listOf(summary.id))
                            mutableStorageBytes.value = loadStorageBytes()
                            updateProgress(summary.id, 100)
                                // The event's track keeps the remote URL in its summary while its
                                // own audioUrl points at the local file; batch entries get an
                                // empty message.
                                mutableEvents.tryEmit(
                                    SongDownloadEvent(
                                        trackId = summary.id,
                                        message = if (announce) {
                                            "《${summary.title}》已下载，可离线播放"
                                        } else {
                                            ""
                                        },
                                        downloadedTrack = completed.track.copy(
                                            summary = completed.track.summary.copy(
                                                audioUrl = completed.track.audioUrl
                                            ),
                                            audioUrl = Uri.fromFile(completed.file).toString()
                                        )
                                    )
                                )
                                SongDownloadStatus.Downloaded
                            }
                        }
                        updateStatus(summary.id, status)
                    }
                }
            }
        }
    }

    /**
     * The destination name includes the version, so a partial from an older URL is never appended
     * to.
     */
    private fun transfer(track: Track, version: String): File {
        val destination = targetFile(track, version)
        val partial = File("${destination.path}.part")
        val resumeAt = if (partial.exists()) partial.length() else 0L
        val request = Request.Builder()
            .url(track.audioUrl)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .apply {
                if (resumeAt > 0L) header("Range", "bytes=$resumeAt-")
            }
            .build()
        client.newCall(request).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) {
                throw IOException("Song download failed with HTTP ${response.code}")
            }
            // Bytes are appended only for a 206 reply to a Range request; a 200 reply truncates
            // the partial and starts over. Example: a 1000-byte partial sends "bytes=1000-", and
            // the reply must carry a Content-Range starting "bytes 1000-".
            val appendContent = response.code == HttpURLConnection.HTTP_PARTIAL &&
                resumeAt > 0L
            val contentRange = response.header("Content-Range")
            if (response.code == HttpURLConnection.HTTP_PARTIAL &&
                (!appendContent || contentRange == null ||
                    !contentRange.startsWith("bytes $resumeAt-"))
            ) throw IOException("Unexpected song byte range")
            // An unknown length (-1) counts as zero remaining; without a resume, total is then 0,
            // which disables progress updates and the completeness check.
            val remaining = body.contentLength().coerceAtLeast(0L)
            val total = remaining + if (appendContent) resumeAt else 0L
            var downloaded = if (appendContent) resumeAt else 0L
            FileOutputStream(partial, appendContent).buffered().use { output ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(DownloadBuffer)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        if (total > 0L) {
                            // Example: resumeAt 1000 and remaining 3000 give total 4000, so at
                            // 2000 bytes this reports 50. It is capped at 99 because 100 is set
                            // only after the file is recorded.
                            updateProgress(
                                track.id,
                                (downloaded * 100 / total).toInt().coerceIn(0, 99)
                            )
                        }
                    }
                }
            }
            // A short or long body throws and leaves the .part file, so a later attempt resumes
            // from its length.
            if (total > 0L && downloaded != total) {
                throw IOException("Incomplete song download")
            }
        }
        if (!partial.isFile || partial.length() == 0L) {
            throw IOException("Empty song download")
        }
        // If rename fails, the file is copied over the destination and then the partial is
        // deleted.
        if (!partial.renameTo(destination)) {
            partial.copyTo(destination, overwrite = true)
            partial.delete()
        }
        return destination
    }

    @Synchronized
    fun remove(trackId: Long) {
        // Active jobs are left alone; their finally block would rewrite the state anyway.
        if (trackId in activeDownloads) return
        // Checked before deleting so the event can tell a removed file from a cancelled leftover.
        val hadFile = localFile(trackId) != null
        localFile(trackId)?.delete()
        removePartials(trackId)
        preferences.edit()
            .remove(trackId.toString())
            .remove("source_$trackId")
            .apply()
        dismissUpdates(listOf(trackId))
        updateStatus(trackId, SongDownloadStatus.NotDownloaded)
        updateProgress(trackId, null)
        mutableStorageBytes.value = loadStorageBytes()
        mutableEvents.tryEmit(
            SongDownloadEvent(
                trackId,
                if (hadFile) "已删除本地文件，收藏保持不变" else "已移除未完成任务"
            )
        )
    }

    /**
     * Reads the current snapshot without locking; ids absent from the map count as NotDownloaded.
     */
    fun status(trackId: Long): SongDownloadStatus = mutableStatuses.value[trackId]
        ?: SongDownloadStatus.NotDownloaded

    @Synchronized
    fun localize(track: Track): Track {
        val cached = localFile(track.id) ?: return track
        val cachedVersion = preferences.getString("source_${track.id}", null)
        // A non-http URL yields a null version, so a file with a saved version is not substituted;
        // a file with no saved version always is.
        if (cachedVersion != null && cachedVersion != sourceVersion(track.audioUrl)) return track
        return track.copy(audioUrl = Uri.fromFile(cached).toString())
    }

    private fun targetFile(track: Track, version: String): File {
        val parsed = Uri.parse(track.audioUrl)
        // Prefers the "fileKey" query parameter over the last path segment. "song.flac" gives
        // "flac", while a name with no dot or a suffix like "m4a-x" falls back to "mp3".
        val extension = (parsed.getQueryParameter("fileKey") ?: parsed.lastPathSegment)
            ?.substringAfterLast('.', "mp3")
            ?.takeIf { it.length in 2..5 && it.all(Char::isLetterOrDigit) }
            ?: "mp3"
        return directory.resolve("${track.id}.$version.$extension")
    }

    private fun removePartials(trackId: Long) {
        // The dot in the prefix keeps id 12 from matching files of id 123.
        directory.listFiles()
            ?.filter { it.name.startsWith("$trackId.") && it.name.endsWith(".part") }
            ?.forEach(File::delete)
    }

    /**
     * Hashes the whole URL, query included, so any change to it produces a new version.
     */
    private fun sourceVersion(url: String): String? = url.takeIf { source ->
        source.startsWith("https://") || source.startsWith("http://")
    }?.let { source ->
        MessageDigest.getInstance("SHA-256")
            .digest(source.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Returns null when there is no record or the file is missing or empty.
     */
    private fun localFile(trackId: Long): File? = preferences
        .getString(trackId.toString(), null)
        ?.let(::File)
        ?.takeIf { it.isFile && it.length() > 0L }

    /**
     * Ids come from bare numeric keys and "task_" keys; "source_" and "update_" keys fail to
     * parse. Any such id without a usable file, including one that was Downloading when the
     * process ended, loads as Failed.
     */
    private fun loadStatuses(): Map<Long, SongDownloadStatus> {
        return preferences.all.keys
            .mapNotNull { it.toLongOrNull() ?: it.removePrefix("task_").toLongOrNull() }
            .toSet()
            .associateWith {
                if (localFile(it) != null) SongDownloadStatus.Downloaded
                else SongDownloadStatus.Failed
            }
    }

    private fun loadStorageBytes(): Long = preferences.all.keys
        .mapNotNull(String::toLongOrNull)
        .mapNotNull(::localFile)
        .sumOf(File::length)

    private fun updateStatus(trackId: Long, status: SongDownloadStatus) {
        preferences.edit().apply {
            // Only Downloading and Failed persist a task key; NotDownloaded also drops the map
            // entry so status falls back to its default.
            if (status == SongDownloadStatus.Downloading || status == SongDownloadStatus.Failed) {
                putString("task_$trackId", status.name)
            } else {
                remove("task_$trackId")
            }
            apply()
        }
        mutableStatuses.update {
            if (status == SongDownloadStatus.NotDownloaded) it - trackId
            else it + (trackId to status)
        }
    }

    private fun updateProgress(trackId: Long, percent: Int?) {
        mutableProgress.update {
            // A null percent removes the entry, which is how finished or invalidated songs stop
            // showing progress.
            if (percent == null) it - trackId else it + (trackId to percent)
        }
    }

    private companion object {
        const val DownloadBuffer = 32 * 1024
    }
}
