/*
 * Converts catalog data between three layers: network DTOs become local entities, and local
 * entities become domain models. List fields are stored in entities as JSON strings, using one
 * shared Json instance for both encoding and decoding. A track row starts from a summary and later
 * gains playback detail (album title, audio URL, lyrics, category names) stamped with a revision.
 * The hasPlayableDetail checks decide whether that cached detail is complete enough to build a
 * full Track. mergePlayableDetail keeps that detail when a fresh summary replaces the row.
 */
package com.peldenia.music.data

import com.peldenia.music.data.local.AlbumEntity
import com.peldenia.music.data.local.CollaboratorEntity
import com.peldenia.music.data.local.LatestSettingsEntity
import com.peldenia.music.data.local.TrackEntity
import com.peldenia.music.data.local.VideoEntity
import com.peldenia.music.data.remote.AlbumDto
import com.peldenia.music.data.remote.CollaboratorDto
import com.peldenia.music.data.remote.LatestSettingsDto
import com.peldenia.music.data.remote.TrackDetailDto
import com.peldenia.music.data.remote.TrackSummaryDto
import com.peldenia.music.data.remote.VideoDto
import com.peldenia.music.model.Album
import com.peldenia.music.model.Collaborator
import com.peldenia.music.model.LatestSettings
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import com.peldenia.music.model.VideoSummary
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Every list column is encoded and decoded with this one configuration, so stored strings
 * round-trip; unknown keys are skipped when decoding.
 */
private val catalogJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
}

internal fun AlbumEntity.toDomain(): Album = Album(
    id = id,
    slug = slug,
    title = title,
    coverUrl = coverUrl,
    releaseDate = releaseDate,
    trackCount = trackCount,
    subtitle = subtitle,
    description = description,
    categoryName = categoryName,
)

/**
 * A null cached audio URL becomes an empty string, and a null or blank slug column becomes an
 * empty list.
 */
internal fun TrackEntity.toSummaryDomain(): TrackSummary = TrackSummary(
    id = id,
    slug = slug,
    title = title,
    albumId = albumId,
    coverUrl = coverUrl,
    durationSeconds = durationSeconds,
    sortOrder = sortOrder,
    originalTrackId = originalTrackId,
    hasOtVersions = hasOtVersions,
    hasAccompaniments = hasAccompaniments,
    accompanimentUrl = accompanimentUrl,
    mvVideoSlugs = decodeStrings(mvVideoSlugsJson),
    audioUrl = audioUrl.orEmpty(),
)

internal fun VideoEntity.toDomain(): VideoSummary = VideoSummary(
    id = id,
    slug = slug,
    title = title,
    albumId = albumId,
    coverUrl = coverUrl,
    videoUrl = videoUrl,
    description = description,
    publishedAt = publishedAt,
    sortOrder = sortOrder,
    categoryName = categoryName,
    albumTitle = albumTitle,
)

internal fun CollaboratorEntity.toDomain(): Collaborator = Collaborator(
    id = id,
    name = name,
    title = title,
    bio = bio,
    photoUrl = photoUrl,
    sortOrder = sortOrder,
)

/**
 * A null or blank trackIdsJson yields an empty list of IDs rather than an error.
 */
internal fun LatestSettingsEntity.toDomain(): LatestSettings = LatestSettings(
    albumId = albumId,
    videoId = videoId,
    trackIds = decodeLongs(trackIdsJson),
)

internal fun TrackEntity.toDomain(): Track {
    // This throws IllegalStateException when any detail column is missing, so callers must check
    // hasPlayableDetail or hasPlayableDetailFor before mapping.
    check(hasPlayableDetail()) { "Track $id is missing cached playback detail." }
    return Track(
        summary = toSummaryDomain(),
        albumTitle = albumTitle.orEmpty(),
        audioUrl = audioUrl.orEmpty(),
        lyricsLrc = lyricsLrc.orEmpty(),
        lyricsLanguage = lyricsLanguage.orEmpty(),
        lyricsTranslationLrc = lyricsTranslationLrc.orEmpty(),
        categoryNames = decodeStrings(categoryNamesJson),
        mvVideoSlugs = decodeStrings(mvVideoSlugsJson),
    )
}

internal fun AlbumDto.toEntity(): AlbumEntity = AlbumEntity(
    id = id,
    slug = slug,
    title = title,
    coverUrl = coverUrl,
    releaseDate = releaseDate,
    trackCount = trackCount,
    subtitle = subtitle,
    description = description,
    categoryName = categoryName,
)

/**
 * A blank audio URL is stored as null, so that hasPlayableDetail and mergePlayableDetail treat it
 * as absent; for example, " " becomes null.
 */
internal fun TrackSummaryDto.toEntity(): TrackEntity = TrackEntity(
    id = id,
    slug = slug,
    title = title,
    albumId = albumId,
    categoryIdsJson = catalogJson.encodeToString(categoryIds),
    coverUrl = coverUrl,
    durationSeconds = durationSeconds,
    sortOrder = sortOrder,
    mvVideoSlugsJson = catalogJson.encodeToString(mvVideoSlugs),
    audioUrl = audioUrl.takeIf { it.isNotBlank() },
    originalTrackId = originalTrackId,
    hasOtVersions = hasOtVersions,
    hasAccompaniments = hasAccompaniments,
    accompanimentUrl = accompanimentUrl,
)

internal fun VideoDto.toEntity(): VideoEntity = VideoEntity(
    id = id,
    slug = slug,
    title = title,
    albumId = albumId,
    coverUrl = coverUrl,
    videoUrl = videoUrl,
    description = description,
    publishedAt = publishedAt,
    sortOrder = sortOrder,
    categoryName = categoryName,
    albumTitle = albumTitle,
)

internal fun CollaboratorDto.toEntity(): CollaboratorEntity = CollaboratorEntity(
    id = id,
    name = name,
    title = title,
    bio = bio,
    photoUrl = photoUrl,
    sortOrder = sortOrder,
)

internal fun LatestSettingsDto.toEntity(): LatestSettingsEntity = LatestSettingsEntity(
    albumId = albumId,
    videoId = videoId,
    trackIdsJson = catalogJson.encodeToString(trackIds),
)

/**
 * Starts from the existing summary row, so its id and any fields not listed carry over. The
 * revision is stored so that hasPlayableDetailFor can later match it.
 */
internal fun TrackDetailDto.toTrackEntity(summary: TrackEntity, revision: String): TrackEntity =
    summary.copy(
        slug = slug,
        title = title,
        albumId = albumId,
        categoryIdsJson = catalogJson.encodeToString(categoryIds),
        coverUrl = coverUrl,
        durationSeconds = durationSeconds,
        sortOrder = sortOrder,
        albumTitle = albumTitle,
        audioUrl = audioUrl,
        lyricsLrc = lyricsLrc,
        lyricsLanguage = lyricsLanguage,
        lyricsTranslationLrc = lyricsTranslationLrc,
        categoryNamesJson = catalogJson.encodeToString(categoryNames),
        mvVideoSlugsJson = catalogJson.encodeToString(mvVideoSlugs),
        detailRevision = revision,
        originalTrackId = originalTrackId,
        hasOtVersions = hasOtVersions,
        hasAccompaniments = hasAccompaniments,
        accompanimentUrl = accompanimentUrl,
    )

// Carries the cached playback detail of an existing row over onto a fresh summary row.
internal fun TrackEntity.mergePlayableDetail(existing: TrackEntity?): TrackEntity {
    // With no previous row, or one whose detail is incomplete, the fresh summary row is kept
    // unchanged.
    if (existing == null || !existing.hasPlayableDetail()) return this
    // The fresh row's own audio URL wins when present, and the cached one fills in otherwise.
    // Other detail columns come from the existing row, while mvVideoSlugsJson stays as the fresh
    // summary's value.
    return copy(
        albumTitle = existing.albumTitle,
        audioUrl = audioUrl ?: existing.audioUrl,
        lyricsLrc = existing.lyricsLrc,
        lyricsLanguage = existing.lyricsLanguage,
        lyricsTranslationLrc = existing.lyricsTranslationLrc,
        categoryNamesJson = existing.categoryNamesJson,
        detailRevision = existing.detailRevision,
    )
}

/**
 * Detail counts only if it was fetched for this exact revision; for example, stored "r1" against
 * requested "r2" gives false, and a null or blank revision always gives false.
 */
internal fun TrackEntity.hasPlayableDetailFor(revision: String?): Boolean =
    !revision.isNullOrBlank() && detailRevision == revision && hasPlayableDetail()

/**
 * Album title and audio URL must be non-blank, but the lyrics fields only need to be non-null, so
 * empty lyrics still count as present.
 */
internal fun TrackEntity.hasPlayableDetail(): Boolean =
    !albumTitle.isNullOrBlank() &&
        !audioUrl.isNullOrBlank() &&
        lyricsLrc != null &&
        lyricsLanguage != null &&
        lyricsTranslationLrc != null &&
        categoryNamesJson != null &&
        mvVideoSlugsJson != null

/**
 * A null or blank column gives an empty list; JSON that fails to decode throws from
 * decodeFromString.
 */
private fun decodeStrings(value: String?): List<String> =
    if (value.isNullOrBlank()) emptyList() else catalogJson.decodeFromString(value)

private fun decodeLongs(value: String?): List<Long> =
    if (value.isNullOrBlank()) emptyList() else catalogJson.decodeFromString(value)
