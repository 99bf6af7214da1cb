/*
 * Declares the remote calls for the catalog and single tracks, and rewrites every media link in
 * fetched data against a base URL. CatalogDto.normalized resolves links on albums, tracks, track
 * details, videos and collaborators, and lets a non-blank album cover replace a track's or
 * detail's own cover. TrackDetailDto.normalized resolves the three links of one detail.
 */
package com.peldenia.music.data.remote

import okhttp3.HttpUrl

interface AppApi {
    suspend fun getCatalog(etag: String?): CatalogHttpResult

    suspend fun getTrack(id: Long): TrackDetailDto
}

internal fun CatalogDto.normalized(baseUrl: HttpUrl): CatalogDto {
    // Built first so track and detail covers can look up their album's resolved cover; if album
    // ids repeat, the last album wins.
    val albumCoverUrlById = albums.associate { album ->
        album.id to baseUrl.resolveMediaUrl(album.coverUrl)
    }
    return copy(
        albums = albums.map { album ->
            album.copy(coverUrl = baseUrl.resolveMediaUrl(album.coverUrl))
        },
        tracks = tracks.map { track ->
            track.copy(
                audioUrl = baseUrl.resolveMediaUrl(track.audioUrl),
                accompanimentUrl = baseUrl.resolveMediaUrl(track.accompanimentUrl),
                // A non-blank album cover takes precedence over the track's own cover.
                coverUrl = albumCoverUrlById[track.albumId]
                    ?.takeIf { it.isNotBlank() }
                    ?: baseUrl.resolveMediaUrl(track.coverUrl),
            )
        },
        trackDetails = trackDetails.map { detail ->
            detail.normalized(baseUrl).copy(
                coverUrl = albumCoverUrlById[detail.albumId]
                    ?.takeIf { it.isNotBlank() }
                    ?: baseUrl.resolveMediaUrl(detail.coverUrl),
            )
        },
        videos = videos.map { video ->
            video.copy(
                coverUrl = baseUrl.resolveMediaUrl(video.coverUrl),
                videoUrl = baseUrl.resolveMediaUrl(video.videoUrl),
            )
        },
        collaborators = collaborators.map { collaborator ->
            collaborator.copy(photoUrl = baseUrl.resolveMediaUrl(collaborator.photoUrl))
        },
    )
}

/**
 * The catalog pass calls this for each detail, then may overwrite coverUrl with the album's cover.
 */
internal fun TrackDetailDto.normalized(baseUrl: HttpUrl): TrackDetailDto = copy(
    audioUrl = baseUrl.resolveMediaUrl(audioUrl),
    coverUrl = baseUrl.resolveMediaUrl(coverUrl),
    accompanimentUrl = baseUrl.resolveMediaUrl(accompanimentUrl),
)
