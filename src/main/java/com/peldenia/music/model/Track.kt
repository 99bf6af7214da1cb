/*
 * Wraps a TrackSummary with lyrics, album and category details, and five getters read through to
 * it.
 */
package com.peldenia.music.model

data class Track(
    val summary: TrackSummary,
    val albumTitle: String,
    val audioUrl: String,
    val lyricsLrc: String,
    val lyricsLanguage: String,
    val lyricsTranslationLrc: String,
    val categoryNames: List<String>,
    val mvVideoSlugs: List<String>
) {
    /**
     * audioUrl and mvVideoSlugs are Track's own fields, not the summary's, so the two copies can
     * differ.
     */
    val id: Long get() = summary.id
    val accompanimentUrl: String get() = summary.accompanimentUrl
    val title: String get() = summary.title
    val coverUrl: String get() = summary.coverUrl
    val durationSeconds: Int? get() = summary.durationSeconds
}
