/*
 * Builds a track's public share link from its summary slug.
 */
package com.peldenia.music.share

import com.peldenia.music.model.Track

internal fun Track.webUrl(): String = "https://share.example/music/${summary.slug}"
