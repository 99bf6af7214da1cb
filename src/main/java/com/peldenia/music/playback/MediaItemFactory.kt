/*
 * Converts between the app's Track and Album models and Media3 MediaItems. trackBundle writes a
 * whole Track into the metadata extras under "track.*" keys, and toTrackOrNull reads it back, so a
 * queued item can be turned back into its Track. The with* methods return copies with rewritten
 * extras and, where needed, a new URI: one switches between the normal and accompaniment audio,
 * one refreshes audio URLs, and one replaces lyrics. The remaining builders make browse-tree items
 * (root, albums with an "album:" media ID, and track leaves), which carry no track extras.
 */
package com.peldenia.music.playback

import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.peldenia.music.model.Album
import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary

object MediaItemFactory {
    const val ROOT_ID = "root"

    private const val ALBUM_PREFIX = "album:"
    private const val ARTIST_NAME = "Sample Artist"

    private const val KEY_TRACK_ID = "track.id"
    private const val KEY_TRACK_SLUG = "track.slug"
    private const val KEY_TRACK_TITLE = "track.title"
    private const val KEY_TRACK_ALBUM_ID = "track.albumId"
    private const val KEY_TRACK_COVER_URL = "track.coverUrl"
    private const val KEY_TRACK_DURATION_SECONDS = "track.durationSeconds"
    private const val KEY_TRACK_SORT_ORDER = "track.sortOrder"
    private const val KEY_TRACK_ALBUM_TITLE = "track.albumTitle"
    private const val KEY_TRACK_AUDIO_URL = "track.audioUrl"
    private const val KEY_TRACK_ORIGINAL_AUDIO_URL = "track.originalAudioUrl"
    private const val KEY_TRACK_LYRICS_LRC = "track.lyricsLrc"
    private const val KEY_TRACK_LYRICS_LANGUAGE = "track.lyricsLanguage"
    private const val KEY_TRACK_LYRICS_TRANSLATION_LRC = "track.lyricsTranslationLrc"
    private const val KEY_TRACK_CATEGORY_NAMES = "track.categoryNames"
    private const val KEY_TRACK_MV_VIDEO_SLUGS = "track.mvVideoSlugs"
    private const val KEY_TRACK_SUMMARY_MV_VIDEO_SLUGS = "track.summaryMvVideoSlugs"
    private const val KEY_TRACK_ORIGINAL_ID = "track.originalTrackId"
    private const val KEY_TRACK_HAS_OT_VERSIONS = "track.hasOtVersions"
    private const val KEY_AC_URL = "track.accompanimentUrl"
    private const val KEY_HAS_AC = "track.hasAccompaniments"
    private const val KEY_AC_ACTIVE = "track.accompanimentActive"

    /**
     * Yields false for a null item, for missing extras and for a missing flag.
     */
    fun isAccompaniment(item: MediaItem?): Boolean = item?.mediaMetadata?.extras?.getBoolean(KEY_AC_ACTIVE) == true

    /**
     * Decodes the embedded Track, so it throws if the item lacks valid track extras. Enabling with
     * a blank accompaniment URL fails the require with IllegalArgumentException. Disabling is
     * always allowed and restores the URI from the stored audio URL.
     */
    fun withAccompaniment(item: MediaItem, enabled: Boolean): MediaItem {
        val track = toTrack(item)
        require(!enabled || track.accompanimentUrl.isNotBlank())
        // The extras are copied first so that the bundle of the item passed in is not changed.
        val extras = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
            putBoolean(KEY_AC_ACTIVE, enabled)
        }
        return item.buildUpon()
            .setUri(if (enabled) track.accompanimentUrl else track.audioUrl)
            .setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build())
            .build()
    }

    /**
     * The media ID is the track ID as a string, the same form trackLeaf uses and withAudioSource
     * compares against. The description is the first lyric line with its tags removed. Artwork
     * bytes are attached only when given.
     */
    fun from(track: Track, artworkData: ByteArray? = null): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(track.title)
            .setAlbumTitle(track.albumTitle)
            .setArtist(ARTIST_NAME)
            .setArtworkUri(Uri.parse(track.coverUrl))
            .setDescription(firstLyricText(track.lyricsLrc))
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setExtras(trackBundle(track))

        if (artworkData != null) {
            metadata.setArtworkData(artworkData, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
        }

        return MediaItem.Builder()
            .setMediaId(track.id.toString())
            .setUri(track.audioUrl)
            .setMediaMetadata(metadata.build())
            .build()
    }

    fun withUpdatedLyrics(item: MediaItem, fresh: Track): MediaItem {
        // Returns the same instance, unchanged, when the item has no decodable track or holds a
        // different track ID. It also does so when all three lyric fields already match.
        val existing = toTrackOrNull(item) ?: return item
        if (existing.id != fresh.id) return item
        if (
            existing.lyricsLrc == fresh.lyricsLrc &&
            existing.lyricsLanguage == fresh.lyricsLanguage &&
            existing.lyricsTranslationLrc == fresh.lyricsTranslationLrc
        ) {
            return item
        }

        // Only the three lyric keys are replaced. Every other extra, and the URI, stays as it was.
        val extras = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
            putString(KEY_TRACK_LYRICS_LRC, fresh.lyricsLrc)
            putString(KEY_TRACK_LYRICS_LANGUAGE, fresh.lyricsLanguage)
            putString(KEY_TRACK_LYRICS_TRANSLATION_LRC, fresh.lyricsTranslationLrc)
        }
        return item.buildUpon()
            .setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build())
            .build()
    }

    /**
     * Returns a copy of the item that carries the fresh audio URL.
     *
     * While an accompaniment is active, the playback URI is left unchanged so the
     * accompaniment keeps playing.
     */
    fun withAudioSource(item: MediaItem, fresh: Track): MediaItem {
        // Matches on mediaId rather than on embedded extras. A trackLeaf item with the same ID
        // also passes, and it then gains a new extras bundle holding only the URL keys.
        if (item.mediaId != fresh.id.toString()) return item
        val extras = Bundle(item.mediaMetadata.extras ?: Bundle()).apply {
            putString(KEY_TRACK_AUDIO_URL, fresh.audioUrl)
            // The stored original URL is overwritten only when the fresh summary has a non-blank
            // one. Otherwise the earlier value is kept.
            if (fresh.summary.audioUrl.isNotBlank()) {
                putString(KEY_TRACK_ORIGINAL_AUDIO_URL, fresh.summary.audioUrl)
            }
        }
        val newBuilder = item.buildUpon()
        if (!isAccompaniment(item)) {
            newBuilder.setUri(fresh.audioUrl)
        }
        return newBuilder
            .setMediaMetadata(item.mediaMetadata.buildUpon().setExtras(extras).build())
            .build()
    }

    /**
     * Removes every bracketed tag with at least one character inside and returns the first line
     * that is still non-blank. For example, "[00:12.34]Hello" gives "Hello", and a tag-only line
     * such as "[ar:X]" is skipped. Blank input gives null.
     */
    private fun firstLyricText(source: String): String? =
        source.lineSequence()
            .map { line -> line.replace(Regex("\\[[^]]+]"), "").trim() }
            .firstOrNull { it.isNotBlank() }

    /**
     * Throws IllegalArgumentException naming the media ID when toTrackOrNull returns null.
     */
    fun toTrack(item: MediaItem): Track =
        requireNotNull(toTrackOrNull(item)) { "MediaItem ${item.mediaId} is missing embedded track metadata." }

    /**
     * Returns null when the item has no extras or when the stored ID is missing or not positive,
     * since the default is -1. Root, album and track-leaf items carry no extras, so they always
     * give null.
     */
    fun toTrackOrNull(item: MediaItem): Track? {
        val extras = item.mediaMetadata.extras ?: return null
        val id = extras.getLong(KEY_TRACK_ID, -1L)
        if (id <= 0L) return null

        // Missing keys fall back to defaults: "" for strings, 0 for numbers, false for flags and
        // an empty list for lists. Duration and originalTrackId are checked with containsKey so
        // that a missing value stays null, because trackBundle writes them only when they are
        // non-null.
        val summary = TrackSummary(
            id = id,
            slug = extras.getString(KEY_TRACK_SLUG).orEmpty(),
            title = extras.getString(KEY_TRACK_TITLE).orEmpty(),
            albumId = extras.getLong(KEY_TRACK_ALBUM_ID),
            coverUrl = extras.getString(KEY_TRACK_COVER_URL).orEmpty(),
            durationSeconds = if (extras.containsKey(KEY_TRACK_DURATION_SECONDS)) {
                extras.getInt(KEY_TRACK_DURATION_SECONDS)
            } else {
                null
            },
            sortOrder = extras.getInt(KEY_TRACK_SORT_ORDER),
            audioUrl = extras.getString(KEY_TRACK_ORIGINAL_AUDIO_URL).orEmpty(),
            originalTrackId = if (extras.containsKey(KEY_TRACK_ORIGINAL_ID)) {
                extras.getLong(KEY_TRACK_ORIGINAL_ID)
            } else {
                null
            },
            hasOtVersions = extras.getBoolean(KEY_TRACK_HAS_OT_VERSIONS),
            accompanimentUrl = extras.getString(KEY_AC_URL).orEmpty(),
            hasAccompaniments = extras.getBoolean(KEY_HAS_AC),
            mvVideoSlugs = extras.getStringArrayList(KEY_TRACK_SUMMARY_MV_VIDEO_SLUGS).orEmpty(),
        )

        // Track.audioUrl is read from the key that withAudioSource refreshes, while
        // summary.audioUrl comes from the separate "original" key. Video slugs are likewise kept
        // apart for the summary and the track.
        return Track(
            summary = summary,
            albumTitle = extras.getString(KEY_TRACK_ALBUM_TITLE).orEmpty(),
            audioUrl = extras.getString(KEY_TRACK_AUDIO_URL).orEmpty(),
            lyricsLrc = extras.getString(KEY_TRACK_LYRICS_LRC).orEmpty(),
            lyricsLanguage = extras.getString(KEY_TRACK_LYRICS_LANGUAGE).orEmpty(),
            lyricsTranslationLrc = extras.getString(KEY_TRACK_LYRICS_TRANSLATION_LRC).orEmpty(),
            categoryNames = extras.getStringArrayList(KEY_TRACK_CATEGORY_NAMES).orEmpty(),
            mvVideoSlugs = extras.getStringArrayList(KEY_TRACK_MV_VIDEO_SLUGS).orEmpty(),
        )
    }

    /**
     * Browsable but not playable, with the fixed ROOT_ID as its media ID.
     */
    fun rootItem(): MediaItem =
        MediaItem.Builder()
            .setMediaId(ROOT_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Sample Artist Music")
                    .setArtist(ARTIST_NAME)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build(),
            )
            .build()

    /**
     * The media ID has the album prefix. For example, album 7 becomes "album:7", which
     * albumIdFromMediaId turns back into 7.
     */
    fun albumItem(album: Album): MediaItem =
        MediaItem.Builder()
            .setMediaId(albumMediaId(album.id))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(album.title)
                    .setAlbumTitle(album.title)
                    .setArtist(ARTIST_NAME)
                    .setArtworkUri(Uri.parse(album.coverUrl))
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .build(),
            )
            .build()

    /**
     * Has the same media ID form as from() but no URI and no extras. It is a browse entry that has
     * to be resolved to a full Track before it can play.
     */
    fun trackLeaf(summary: TrackSummary, albumTitle: String): MediaItem =
        MediaItem.Builder()
            .setMediaId(summary.id.toString())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(summary.title)
                    .setAlbumTitle(albumTitle)
                    .setArtist(ARTIST_NAME)
                    .setArtworkUri(Uri.parse(summary.coverUrl))
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .build(),
            )
            .build()

    fun albumMediaId(albumId: Long): String = "$ALBUM_PREFIX$albumId"

    /**
     * "album:7" gives 7. "album:x" and "7" both give null. A negative number after the prefix, as
     * in "album:-3", is accepted because toLongOrNull parses signs.
     */
    fun albumIdFromMediaId(mediaId: String): Long? {
        if (!mediaId.startsWith(ALBUM_PREFIX)) return null
        return mediaId.removePrefix(ALBUM_PREFIX).toLongOrNull()
    }

    private fun trackBundle(track: Track): Bundle =
        Bundle().apply {
            // toTrackOrNull rejects IDs of zero or below, so a track with such an ID cannot be
            // decoded again.
            putLong(KEY_TRACK_ID, track.id)
            putString(KEY_TRACK_SLUG, track.summary.slug)
            putString(KEY_TRACK_TITLE, track.title)
            putLong(KEY_TRACK_ALBUM_ID, track.summary.albumId)
            putString(KEY_TRACK_COVER_URL, track.coverUrl)
            track.durationSeconds?.let { putInt(KEY_TRACK_DURATION_SECONDS, it) }
            putInt(KEY_TRACK_SORT_ORDER, track.summary.sortOrder)
            putString(KEY_TRACK_ALBUM_TITLE, track.albumTitle)
            putString(KEY_TRACK_AUDIO_URL, track.audioUrl)
            putString(KEY_TRACK_ORIGINAL_AUDIO_URL, track.summary.audioUrl)
            putString(KEY_TRACK_LYRICS_LRC, track.lyricsLrc)
            putString(KEY_TRACK_LYRICS_LANGUAGE, track.lyricsLanguage)
            putString(KEY_TRACK_LYRICS_TRANSLATION_LRC, track.lyricsTranslationLrc)
            // Lists are copied into ArrayList because Bundle stores string lists only as
            // ArrayList<String>.
            putStringArrayList(KEY_TRACK_CATEGORY_NAMES, ArrayList(track.categoryNames))
            putStringArrayList(KEY_TRACK_MV_VIDEO_SLUGS, ArrayList(track.mvVideoSlugs))
            putStringArrayList(KEY_TRACK_SUMMARY_MV_VIDEO_SLUGS, ArrayList(track.summary.mvVideoSlugs))
            track.summary.originalTrackId?.let { putLong(KEY_TRACK_ORIGINAL_ID, it) }
            putBoolean(KEY_TRACK_HAS_OT_VERSIONS, track.summary.hasOtVersions)
            // Stored even when blank. withAccompaniment checks it before switching the URI to it.
            putString(KEY_AC_URL, track.accompanimentUrl)
            putBoolean(KEY_HAS_AC, track.summary.hasAccompaniments)
        }
}
