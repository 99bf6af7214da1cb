/*
 * Three player looks, each pairing a fixed title string with a subtitle string.
 */
package com.peldenia.music.ui.player

internal enum class PlayerSkin(
    val title: String,
    val subtitle: String
) {
    Obsidian(
        title = "黑胶唱机",
        subtitle = "唱盘旋转、唱臂随播放落下"
    ),
    Space(
        title = "沉浸封面",
        subtitle = "全屏封面与缓慢景深呼吸"
    ),
    Adaptive(
        title = "透明流光唱片",
        subtitle = "封面取色、环形声波随音乐起伏"
    )
}
