/*
 * Draws a full-screen launch view with a branding column pinned to the top-left and a loading
 * column pinned to the bottom centre, both layered in one Box over the theme background. The only
 * input, firstLoad, picks between two sets of status wording under the spinner. Nothing else on
 * screen changes with it.
 */
package com.peldenia.music.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.peldenia.music.R

/**
 * Stateless: it reads only its parameters and the Material theme, so the caller decides when to
 * show or remove it.
 */
@Composable
fun LaunchScreen(
    firstLoad: Boolean,
    modifier: Modifier = Modifier
) {
    // The Box stacks both columns in one full-size area. Each child places itself with its own
    // align modifier, so contentAlignment here only affects children that have none.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart
    ) {
        // Inset 28 dp from the left and 52 dp from the top, with 8 dp between the logo, title and
        // subtitle.
        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(start = 28.dp, top = 52.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Image(
                painter = painterResource(R.drawable.ahm_icon_chromatic),
                contentDescription = "AHM",
                modifier = Modifier.size(72.dp)
            )
            Text(
                text = "AHM",
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.displayLarge
            )
            Text(
                text = "NOVA LARK MUSIC",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall
            )
            // The extra 32 dp top padding adds to the 8 dp spacing, giving a 40 dp gap above the
            // tagline. The \n splits the tagline onto two lines.
            Text(
                text = "让声音\n成为现场。",
                modifier = Modifier.padding(top = 32.dp),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.displayMedium
            )
        }

        // Placed 44 dp above the bottom edge and centred horizontally, independent of the top
        // column. On a short screen the two columns can overlap, since the Box does not keep them
        // apart.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // No progress value is passed, so the spinner animates continuously instead of showing
            // a fraction.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.onSurface,
                strokeWidth = 2.dp
            )
            // When firstLoad is true this shows the slower first-time message, otherwise the
            // routine loading message.
            Text(
                text = if (firstLoad) {
                    "首次载入音乐资料，可能需要一点时间"
                } else {
                    "正在载入本地音乐资料"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            Text(
                text = if (firstLoad) {
                    "完成后，歌曲信息和封面会保存在手机中"
                } else {
                    "已保存的内容无需重新下载"
                },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
