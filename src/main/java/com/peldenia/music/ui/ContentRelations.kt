/*
 * Finds tracks linked to a given track or video within a supplied list. Versions share a root,
 * which is originalTrackId or else id; relatedTracks just returns relatedVersions, and
 * trackForVideo returns the first track listing the video's slug.
 */
package com.peldenia.music.ui

import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary

fun relatedVersions(
    current: TrackSummary,
    tracks: List<TrackSummary>,
): List<TrackSummary> {
    val root = current.originalTrackId ?: current.id
    // Drops the current track and keeps same-root tracks only if either side has OT versions.
    // Roots sort first because false orders before true, then by sortOrder, then by id.
    return tracks
        .filter { it.id != current.id && (it.originalTrackId ?: it.id) == root && (current.hasOtVersions || it.hasOtVersions) }
        .sortedWith(
            compareBy<TrackSummary> { it.originalTrackId != null }
                .thenBy { it.sortOrder }
                .thenBy { it.id },
        )
}

fun trackForVideo(
    video: VideoSummary,
    tracks: List<TrackSummary>,
): TrackSummary? {
    return tracks.firstOrNull { video.slug in it.mvVideoSlugs }
}

fun relatedTracks(
    current: TrackSummary,
    tracks: List<TrackSummary>,
): List<TrackSummary> {
    return relatedVersions(current, tracks)
}
