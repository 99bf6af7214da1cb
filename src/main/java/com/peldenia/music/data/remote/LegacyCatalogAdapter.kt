/*
 * Converts a legacy catalog JSON response into the app's CatalogDto, turning relative media paths
 * into absolute URLs against the base URL. The single entry point, adapt, decodes the body and
 * indexes albums and categories by id. It then builds albums, track details, track summaries
 * copied from those details, videos and collaborators from those indexes. The revision string
 * depends on both the response headers and the exact body bytes, so a change in either gives a new
 * revision.
 */
package com.peldenia.music.data.remote

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl

/**
 * Holds no mutable state, so one instance can adapt any number of responses, each call working
 * only on its own arguments.
 */
internal class LegacyCatalogAdapter(
    private val baseUrl: HttpUrl,
    private val json: Json
) {
    fun adapt(bodyBytes: ByteArray, headers: Map<String, String>): CatalogDto {
        // The body is decoded as UTF-8 text, and malformed JSON makes decodeFromString throw,
        // which ends the call with no partial result.
        val catalog = json.decodeFromString(LegacyCatalogResponse.serializer(), bodyBytes.decodeToString())
        // Only "music" items whose album id matches a listed album become tracks, so the album
        // lookup when building track details always finds a match.
        val albumItems = catalog.items.filter { item ->
            item.type == "music" && item.albumId != null && catalog.albums.any { it.id == item.albumId }
        }
        val albumsById = catalog.albums.associateBy { it.id }
        val categoryNamesById = catalog.categories.associate { it.id to it.name }
        // For example, two music items in album 7 and none in album 9 give trackCount 2 and 0.
        val musicCountByAlbumId = albumItems
            .groupingBy { it.albumId }
            .eachCount()
        // Videos need only a non-blank video URL; their album may be absent or unknown, in which
        // case albumTitle comes out empty.
        val mvItems = catalog.items.filter { it.type == "mv" && it.videoUrl.isNotBlank() }
        val albums = catalog.albums.map { legacyAlbum ->
            AlbumDto(
                id = legacyAlbum.id,
                slug = legacyAlbum.slug,
                title = legacyAlbum.title,
                categoryId = legacyAlbum.categoryId,
                coverUrl = baseUrl.resolveMediaUrl(legacyAlbum.coverUrl),
                releaseDate = legacyAlbum.releaseDate,
                trackCount = musicCountByAlbumId[legacyAlbum.id] ?: 0,
                subtitle = legacyAlbum.subtitle,
                description = legacyAlbum.description,
                categoryName = legacyAlbum.categoryName
            )
        }
        val trackDetails = albumItems.mapNotNull { item ->
            val album = item.albumId?.let { albumsById[it] } ?: return@mapNotNull null
            // An item with an empty category list falls back to its single categoryId, so
            // categoryIds always holds at least one entry.
            val categoryIds = item.categoryIds.ifEmpty { listOf(item.categoryId) }
            TrackDetailDto(
                id = item.id,
                slug = item.slug,
                title = item.title,
                albumId = album.id,
                categoryIds = categoryIds,
                audioUrl = baseUrl.resolveMediaUrl(item.mediaUrl),
                coverUrl = baseUrl.resolveMediaUrl(album.coverUrl).ifBlank { baseUrl.resolveMediaUrl(item.imageUrl) },
                durationSeconds = item.duration.toDurationSeconds(),
                lyricsLrc = item.lyrics,
                lyricsLanguage = item.lyricsLanguage,
                lyricsTranslationLrc = item.lyricsTranslationLrc,
                albumTitle = album.title,
                categoryNames = categoryIds.mapNotNull(categoryNamesById::get),
                mvVideoSlugs = mergeMvVideoSlugs(item.mvVideoSlug, item.mvVideoSlugs),
                sortOrder = item.sortOrder,
                originalTrackId = item.originalTrackId,
                hasOtVersions = item.hasOtVersions,
                hasAccompaniments = item.hasAccompaniments,
                accompanimentUrl = baseUrl.resolveMediaUrl(item.accompanimentUrl)
            )
        }
        val trackDetailsById = trackDetails.associateBy { it.id }
        // Summaries copy detail values so both lists agree and keep the order of albumItems; if
        // two items share an id, associateBy keeps the last one and both summaries copy it.
        val tracks = albumItems.mapNotNull { item ->
            val detail = trackDetailsById[item.id] ?: return@mapNotNull null
            TrackSummaryDto(
                id = detail.id,
                slug = detail.slug,
                title = detail.title,
                albumId = detail.albumId,
                categoryIds = detail.categoryIds,
                coverUrl = detail.coverUrl,
                durationSeconds = detail.durationSeconds,
                sortOrder = detail.sortOrder,
                originalTrackId = detail.originalTrackId,
                hasOtVersions = detail.hasOtVersions,
                hasAccompaniments = detail.hasAccompaniments,
                accompanimentUrl = detail.accompanimentUrl,
                mvVideoSlugs = detail.mvVideoSlugs,
                audioUrl = detail.audioUrl
            )
        }
        val videos = mvItems.map { item ->
            VideoDto(
                id = item.id,
                slug = item.slug,
                title = item.title,
                albumId = item.albumId,
                coverUrl = baseUrl.resolveMediaUrl(item.imageUrl),
                videoUrl = baseUrl.resolveMediaUrl(item.videoUrl),
                description = item.description,
                publishedAt = item.publishedAt,
                sortOrder = item.sortOrder,
                categoryName = categoryNamesById[item.categoryId].orEmpty(),
                albumTitle = item.albumId?.let { albumsById[it]?.title }.orEmpty()
            )
        }
        val collaborators = catalog.collaborators.map { legacyCollaborator ->
            CollaboratorDto(
                id = legacyCollaborator.id,
                name = legacyCollaborator.name,
                title = legacyCollaborator.title,
                bio = legacyCollaborator.bio,
                photoUrl = baseUrl.resolveMediaUrl(legacyCollaborator.photoUrl),
                sortOrder = legacyCollaborator.sortOrder
            )
        }
        return CatalogDto(
            catalogRevision = bodyBytes.legacyRevision(headers),
            generatedAt = headers["Last-Modified"].orEmpty().trim(),
            categories = catalog.categories,
            albums = albums,
            tracks = tracks,
            trackDetails = trackDetails,
            videos = videos,
            collaborators = collaborators,
            latestSettings = catalog.latestSettings
        )
    }
}

fun HttpUrl.resolveMediaUrl(value: String?): String {
    val normalized = value?.trim().orEmpty()
    return if (normalized.isBlank()) {
        ""
    } else {
        resolve(normalized)?.toString() ?: normalized
    }
}

/**
 * The primary slug comes first, then each non-blank secondary slug not yet present; for example
 * "a" with ["", "a", "b", "b"] gives ["a", "b"].
 */
private fun mergeMvVideoSlugs(primary: String, secondary: List<String>): List<String> =
    buildList {
        if (primary.isNotBlank()) add(primary)
        secondary.filter(String::isNotBlank).forEach { slug ->
            if (!contains(slug)) add(slug)
        }
    }

// Parses "mm:ss" into total seconds.
private fun String.toDurationSeconds(): Int? {
    // Blank text, anything other than exactly one colon, or a non-numeric part yields null; "3:45"
    // gives 3 * 60 + 45 = 225.
    if (isBlank()) return null
    val parts = split(':')
    if (parts.size != 2) return null
    val minutes = parts[0].toIntOrNull() ?: return null
    val seconds = parts[1].toIntOrNull() ?: return null
    return minutes * 60 + seconds
}

/**
 * The revision is "legacy:" followed by the ETag, or the Last-Modified value when the ETag is
 * absent or blank, then ':' and the lowercase hex SHA-256 of the body. With neither header it is
 * "legacy:<hash>". OkHttpAppApi hands the headers over in a map whose keys match in any case.
 */
private fun ByteArray.legacyRevision(headers: Map<String, String>): String {
    val parts = buildString {
        headers["ETag"]?.trim()?.takeIf { it.isNotBlank() }?.let(::append)
            ?: headers["Last-Modified"]?.trim()?.takeIf { it.isNotBlank() }?.let(::append)
    }
    // The hash covers the raw bytes rather than the decoded text, and each byte becomes two hex
    // digits, so the digest is always 64 characters long.
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(this)
        .joinToString(separator = "") { byte -> "%02x".format(byte) }
    return buildString {
        append("legacy:")
        if (parts.isNotEmpty()) {
            append(parts)
            append(':')
        }
        append(digest)
    }
}
