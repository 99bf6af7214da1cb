/*
 * Holds fixed composable lambdas for an update-required prompt: one title and two button labels,
 * with the labels typed as RowScope extensions so they fit button content slots.
 */
package com.peldenia.music.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("unused")
object ComposableSingletonsAaronMusicAppKt {
    val updateRequiredTitle: @Composable () -> Unit = {
        Text(text = "离线下载需要更新")
    }

    val downloadNewVersionLabel: @Composable RowScope.() -> Unit = {
        Text(text = "下载新版")
    }

    val laterLabel: @Composable RowScope.() -> Unit = {
        Text(text = "稍后")
    }
}
