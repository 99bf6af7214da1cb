/*
 * Keeps two composable icon lambdas, each drawing a rounded Material icon with a screen-reader
 * description, ready to pass into icon slots.
 */
package com.peldenia.music.ui.video

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The auto-mirrored arrow flips in right-to-left layouts, so "back" keeps pointing toward the
 * leading edge.
 */
internal val backToVideoListIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
        contentDescription = "返回影像列表",
    )
}

internal val shareVideoIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Rounded.Share,
        contentDescription = "分享影像",
    )
}
