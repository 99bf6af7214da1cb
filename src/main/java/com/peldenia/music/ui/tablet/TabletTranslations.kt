package com.peldenia.music.ui.tablet

/**
 * Texts of TabletCollectionScreen that its ComposableSingletons also carry.
 */
internal object TabletTranslations {
    const val playAll = "播放全部收藏"
    const val noFavorites = "还没有收藏歌曲"
    const val downloadsEmpty = "还没有下载歌曲"
}
