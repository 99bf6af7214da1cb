/*
 * Builds the side navigation rail used when the window is not compact, with one item for each of
 * four library destinations. TabletNavigationRail keeps no state of its own: the caller passes the
 * current destination and a change callback. Each TabletRailItem highlights itself when its target
 * equals that destination, and reports its target when clicked. The highlight therefore moves only
 * once the caller feeds back the new destination. usesNavigationRail decides from the window mode
 * whether the rail applies at all.
 */
package com.peldenia.music.ui.adaptive

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.peldenia.music.ui.library.LibraryDestination

/**
 * Medium and Expanded both return true and only Compact returns false, so a 700 dp window, which
 * is Medium, gets the rail.
 */
internal fun usesNavigationRail(mode: WindowLayoutMode): Boolean =
    mode != WindowLayoutMode.Compact

@Composable
internal fun TabletNavigationRail(
    destination: LibraryDestination,
    onDestinationChanged: (LibraryDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The test tag lets UI tests find the rail, and the container draws the surface color at 92%
    // alpha.
    NavigationRail(
        modifier = modifier.testTag("tablet-navigation-rail"),
        header = {
            Text(
                text = "AHM",
                modifier = Modifier.padding(top = 18.dp, bottom = 14.dp),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.titleMedium,
            )
        },
        containerColor = MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
    ) {
        TabletRailItem(
            current = destination,
            target = LibraryDestination.Discover,
            label = "发现",
            icon = { Icon(Icons.Rounded.Home, contentDescription = null) },
            onDestinationChanged = onDestinationChanged,
        )
        TabletRailItem(
            current = destination,
            target = LibraryDestination.Albums,
            label = "专辑",
            icon = { Icon(Icons.Rounded.Album, contentDescription = null) },
            onDestinationChanged = onDestinationChanged,
        )
        TabletRailItem(
            current = destination,
            target = LibraryDestination.Videos,
            label = "影像",
            icon = { Icon(Icons.Rounded.VideoLibrary, contentDescription = null) },
            onDestinationChanged = onDestinationChanged,
        )
        // The weighted spacer takes all leftover column height, pushing the last item to the
        // bottom while the first three stay under the header.
        Spacer(Modifier.weight(1f))
        TabletRailItem(
            current = destination,
            target = LibraryDestination.Collection,
            label = "我的",
            icon = { Icon(Icons.Rounded.Favorite, contentDescription = null) },
            onDestinationChanged = onDestinationChanged,
        )
    }
}

@Composable
private fun TabletRailItem(
    current: LibraryDestination,
    target: LibraryDestination,
    label: String,
    onDestinationChanged: (LibraryDestination) -> Unit,
    icon: @Composable () -> Unit,
) {
    // Selection is plain equality, so at most one item is highlighted. The fixed 76 by 68 dp size
    // keeps every item the same whatever its label length.
    NavigationRailItem(
        selected = current == target,
        onClick = { onDestinationChanged(target) },
        icon = icon,
        label = { Text(text = label) },
        modifier = Modifier.size(width = 76.dp, height = 68.dp),
    )
}
