/*
 * Holds one shareable item's id, title, kind label, cover and link.
 */
package com.peldenia.music.share

internal data class ShareContent(
    val id: Long,
    val title: String,
    val kind: String,
    val coverUrl: String,
    val url: String
)
