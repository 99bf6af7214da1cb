/*
 * Supplies shared composable content for a catalog workspace's search and filter controls. This
 * covers icon-plus-text button bodies, a placeholder, a close icon, several text-only labels and
 * an empty drag handle. All are vals on one object, created once and reused by every caller.
 * Members typed RowScope.() -> Unit must go into a row-scoped slot, while the plain () -> Unit
 * ones fit any composable slot.
 */
package com.peldenia.music.ui.library

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsCatalogWorkspaceKt {
    /**
     * The icon here is 20 dp, against 18 dp in the filter button, and both use the same 6 dp gap
     * before the text.
     */
    internal val searchButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Search,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("搜索")
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text("搜索专辑或歌曲")
    }

    internal val closeSearchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Close, contentDescription = "关闭搜索")
    }

    internal val filterButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Rounded.Tune,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text("筛选")
    }

    internal val clearLabel: @Composable RowScope.() -> Unit = { Text(text = "清除") }

    internal val retrySyncLabel: @Composable RowScope.() -> Unit = { Text(text = "重试同步") }

    internal val clearFiltersLabel: @Composable RowScope.() -> Unit = { Text(text = "清除筛选") }

    internal val showResultsLabel: @Composable RowScope.() -> Unit = { Text(text = "显示结果") }

    /**
     * Emits no UI, so passing it where a drag handle is expected fills that slot while showing no
     * handle.
     */
    internal val emptyDragHandle: @Composable () -> Unit = {}
}
