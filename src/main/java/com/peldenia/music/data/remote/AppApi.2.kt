package com.peldenia.music.data.remote

import okhttp3.HttpUrl

/**
 * Resolves every media URL in the catalog against baseUrl. Only URL fields change; list order and
 * sizes stay the same.
 */
private fun CatalogDto.normalized(baseUrl: okhttp3.HttpUrl): CatalogDto {
    // Album covers are resolved once here so tracks and details reuse the same resolved value.
    // With duplicate album ids, associate keeps the last one.
    val albumCoverUrlById = albums.associate { album ->
        album.id to resolveMediaUrl(baseUrl, album.coverUrl)
    }
    return copy(
        albums = albums.map { album ->
            album.copy(coverUrl = resolveMediaUrl(baseUrl, album.coverUrl))
        },
        tracks = tracks.map { track ->
            track.copy(
                audioUrl = resolveMediaUrl(baseUrl, track.audioUrl),
                accompanimentUrl = resolveMediaUrl(baseUrl, track.accompanimentUrl),
                // A non-blank album cover takes precedence over the track's own cover.
                coverUrl = albumCoverUrlById[track.albumId]
                    ?.takeIf { it.isNotBlank() }
                    ?: resolveMediaUrl(baseUrl, track.coverUrl),
            )
        },
        trackDetails = trackDetails.map { detail ->
            detail.normalized(baseUrl).copy(
                coverUrl = albumCoverUrlById[detail.albumId]
                    ?.takeIf { it.isNotBlank() }
                    ?: resolveMediaUrl(baseUrl, detail.coverUrl),
            )
        },
        videos = videos.map { video ->
            video.copy(
                coverUrl = resolveMediaUrl(baseUrl, video.coverUrl),
                videoUrl = resolveMediaUrl(baseUrl, video.videoUrl),
            )
        },
        collaborators = collaborators.map { collaborator ->
            collaborator.copy(photoUrl = resolveMediaUrl(baseUrl, collaborator.photoUrl))
        },
    )
}

/**
 * Resolves this detail's three media URLs against baseUrl. Callers may then replace coverUrl.
 */
private fun TrackDetailDto.normalized(baseUrl: okhttp3.HttpUrl): TrackDetailDto = copy(
    audioUrl = resolveMediaUrl(baseUrl, audioUrl),
    coverUrl = resolveMediaUrl(baseUrl, coverUrl),
    accompanimentUrl = resolveMediaUrl(baseUrl, accompanimentUrl),
)
