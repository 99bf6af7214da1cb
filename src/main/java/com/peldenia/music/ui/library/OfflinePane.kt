/*
 * The three offline panes, ready, in progress and failed, each carrying its display title.
 */
package com.peldenia.music.ui.library

internal enum class OfflinePane(val title: String) { Ready("可离线"), Active("进行中"), Failed("未完成") }
