package com.peldenia.music.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark only: MainActivity draws light system-bar icons and the player rows use white text.
private val AaronDarkColors = darkColorScheme(
    primary = Color(0xFF9CB8FF),
    onPrimary = Color(0xFF0B1530),
    secondary = Color(0xFFFF5C50),
    onSecondary = Color.White,
    background = Color(0xFF0B0B0D),
    onBackground = Color.White,
    surface = Color(0xFF141417),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF24242A),
    onSurfaceVariant = Color(0xFFB5B5BE),
)

/** Text beneath a title: track artists, dates, section subtitles. */
val ColorScheme.secondaryText: Color
    get() = onSurface.copy(alpha = 0.68f)

/** Least prominent text, such as time labels and hints. */
val ColorScheme.mutedText: Color
    get() = onSurface.copy(alpha = 0.46f)

@Composable
fun AaronMusicTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = AaronDarkColors,
        content = content,
    )
}
