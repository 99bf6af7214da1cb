/*
 * Checks the player's lyric rules as plain functions: buildLyricLines turns a Track's LRC text and
 * its translation into timed display lines, and activeLyricIndexAt picks the line for a playback
 * position. A helper builds the Track with fixed fields, so only the two lyric strings vary
 * between cases.
 */
package com.peldenia.music.ui.player

import com.peldenia.music.model.Track
import com.peldenia.music.model.TrackSummary
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Android's classes are on the test class path; outside Robolectric's sandbox they break the
// JVM's android.os.Build for the tests after this one.
@RunWith(RobolectricTestRunner::class)
class LyricsRulesTest {
    /**
     * Every field except the two lyric texts is fixed, so the results depend on those texts alone.
     */
    private fun track(lrc: String, translation: String = "") = Track(
        summary = TrackSummary(
            id = 1,
            slug = "song",
            title = "Song",
            albumId = 1,
            coverUrl = "",
            durationSeconds = 200,
            sortOrder = 1,
        ),
        albumTitle = "Album",
        audioUrl = "",
        lyricsLrc = lrc,
        lyricsLanguage = "zh",
        lyricsTranslationLrc = translation,
        categoryNames = emptyList(),
        mvVideoSlugs = emptyList(),
    )

    @Test
    fun parsesStampsFractionsAndTranslations() {
        // The input mixes CRLF and LF endings, a "ti" tag, a line with two stamps, an empty line,
        // a seconds value of 70, and a fraction written with a colon.
        val lines = buildLyricLines(
            track(
                lrc = "[ti:Song]\r\n[01:23.45]late\r\n[00:01.5][00:03:250]twice\n[00:02]\n[00:70.00]bad\n[00:02.00]early",
                translation = "[01:23.45]晚\n[00:02.00]early\n[00:01.50] ",
            ),
        )
        // Expected: "[00:01.5]" becomes 1_500 ms and "[00:03:250]" becomes 3_250, so "twice"
        // appears at both; the tag, the empty "[00:02]" and the 70 s line are absent; lines are
        // sorted by time; only 83_450 gets a translation, since the others' translations are blank
        // or match the text.
        assertEquals(
            listOf(
                DisplayLyricLine(1_500, "twice"),
                DisplayLyricLine(2_000, "early"),
                DisplayLyricLine(3_250, "twice"),
                DisplayLyricLine(83_450, "late", "晚"),
            ),
            lines,
        )
        // Without main lyrics a translation alone gives nothing.
        assertEquals(emptyList<DisplayLyricLine>(), buildLyricLines(track(lrc = "", translation = "[00:01.00]x")))
    }

    @Test
    fun activeLineIsTheLastOneStarted() {
        val lines = buildLyricLines(track("[00:00.00]a\n[00:02.00]b\n[00:04.00]c"))
        // A position before the first stamp, or an empty list, gives -1.
        assertEquals(-1, activeLyricIndexAt(lines, -1))
        assertEquals(0, activeLyricIndexAt(lines, 1_999))
        assertEquals(1, activeLyricIndexAt(lines, 2_000))
        assertEquals(2, activeLyricIndexAt(lines, 60_000))
        assertEquals(-1, activeLyricIndexAt(emptyList(), 5_000))
    }
}
