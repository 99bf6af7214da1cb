package com.peldenia.music.playback

import androidx.media3.common.Player

/**
 * Holds at most one track id, which observations replace only under the rules below.
 */
internal class PlaybackIdentityTracker {
    private var activeTrackId: Long? = null

    /** A request already knows its target, so later mismatched snapshots cannot erase it. */
    fun request(trackId: Long) {
        activeTrackId = trackId
    }

    /**
     * Returns the held track id; only when none is held is the observed media id adopted.
     */
    fun currentTrackId(observedMediaId: String?): Long? = when (val active = activeTrackId) {
        // If null is adopted, the tracker stays empty, so the next call tries the observed id
        // again.
        null -> observedMediaId.toTrackId().also { activeTrackId = it }
        else -> active
    }

    /**
     * Current-item transitions require a valid media id. Auto, seek and repeat transitions
     * adopt it; other reasons keep a held id.
     */
    fun onMediaItemTransition(mediaId: String?, reason: Int): Long? {
        // An absent, non-numeric or non-positive media id leaves the held id unchanged.
        val transitionTrackId = mediaId.toTrackId() ?: return activeTrackId
        activeTrackId = when (reason) {
            Player.MEDIA_ITEM_TRANSITION_REASON_AUTO,
            Player.MEDIA_ITEM_TRANSITION_REASON_SEEK,
            Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> transitionTrackId

            // Playlist changes and other reasons only fill an empty slot and never replace a held
            // id.
            Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED -> activeTrackId ?: transitionTrackId

            else -> activeTrackId ?: transitionTrackId
        }
        return activeTrackId
    }

    /**
     * Reconciles a queue timeline against `observedMediaId` (the current media item id, or
     * null). A held identity only changes when it is no longer in the queue and
     * `observedMediaId` names an item that is.
     */
    fun reconcileTimeline(observedMediaId: String?, availableTrackIds: Set<Long>): Long? {
        val observedTrackId = observedMediaId.toTrackId()
        when (val active = activeTrackId) {
            // With nothing held, the observed id is adopted even when it is null or absent from
            // the queue.
            null -> activeTrackId = observedTrackId
            else -> if (active !in availableTrackIds && observedTrackId in availableTrackIds) {
                activeTrackId = observedTrackId
            }
        }
        return activeTrackId
    }

    /**
     * "42" gives 42, while "0", "-3" and "abc" give null.
     */
    private fun String?.toTrackId(): Long? = this?.toLongOrNull()?.takeIf { it > 0L }
}
