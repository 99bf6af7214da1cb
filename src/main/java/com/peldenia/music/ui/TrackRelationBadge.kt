/*
 * Works out short badge labels for a track and draws them after its title in a single row.
 * trackRelationBadges picks the labels from the summary's fields. TrackTitleWithBadges shows the
 * title on one line, ellipsized if too long, followed by each label as a small chip tinted with
 * the primary color.
 */
package com.peldenia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.peldenia.music.model.TrackSummary

/**
 * Order is fixed, with OT before MV. A track with originalTrackId set and one MV slug gives [OT,
 * MV]. A track with neither gives an empty list.
 */
fun trackRelationBadges(track: TrackSummary): List<String> = buildList {
    if (track.originalTrackId != null || track.hasOtVersions) add("OT")
    if (track.mvVideoSlugs.isNotEmpty()) add("MV")
}

@Composable
fun TrackTitleWithBadges(
    track: TrackSummary,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.titleMedium,
    color: Color = Color.Unspecified,
    fontWeight: FontWeight? = null,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the title only the width left after the badges are measured. Long titles
        // therefore ellipsize instead of pushing the badges out of the row.
        Text(
            text = track.title,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = style,
            color = color,
            fontWeight = fontWeight,
        )
        // With no badges, the row shows just the title.
        trackRelationBadges(track).forEach { badge ->
            Text(
                text = badge,
                modifier = Modifier
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.13f),
                        MaterialTheme.shapes.extraSmall,
                    )
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 9.sp,
                lineHeight = 11.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
