/*
 * Lists the four states a song download can be in.
 */
package com.peldenia.music.download

enum class SongDownloadStatus {
    NotDownloaded,
    Downloading,
    Downloaded,
    Failed
}
