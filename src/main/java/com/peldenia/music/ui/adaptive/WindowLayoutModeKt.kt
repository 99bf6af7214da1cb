/*
 * Maps a window width in dp to a layout mode and form-factor name.
 */
@file:JvmName("WindowLayoutModeKt")

package com.peldenia.music.ui.adaptive

internal fun windowLayoutMode(widthDp: Int): WindowLayoutMode =
    when {
        // 599 gives Compact, 600 Medium, 840 Expanded.
        widthDp < 600 -> WindowLayoutMode.Compact
        widthDp < 840 -> WindowLayoutMode.Medium
        else -> WindowLayoutMode.Expanded
    }

internal fun formFactorFor(mode: WindowLayoutMode): String =
    if (mode == WindowLayoutMode.Compact) "phone" else "tablet"
