/*
 * Draws the reading-style player controls as composables: a track identity row, a row of utility
 * tiles, and a transport block with a seek slider and playback buttons. All data comes in as
 * parameters such as Track, PlayerState and the download status, and every user action goes out
 * through callbacks, so the code here holds no playback logic. The only local state is the
 * removal-confirmation flag in ReadingUtilities. ReadingUtilities builds each action from the
 * private ReadingUtility tile, and ReadingTransport formats its times through readingPosition.
 */
package com.peldenia.music.ui.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Repeat
import androidx.compose.material.icons.rounded.RepeatOne
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import coil.compose.AsyncImage
import com.peldenia.music.download.SongDownloadStatus
import com.peldenia.music.model.Track
import com.peldenia.music.playback.PlayerState
import com.peldenia.music.ui.DownloadRemovalDialog
import com.peldenia.music.ui.TrackTitleWithBadges

/**
 * Shows the artwork, title and album line, plus an optional favorite button, in one row. The
 * artwork tile is drawn only when showArtwork is true, and tapping it calls onArtwork. expanded
 * only changes the corner icon and the spoken description, so the caller owns the expanded state
 * and must flip it itself. Passing null for onFavorite removes the heart button rather than
 * disabling it.
 */
@Composable
internal fun ReadingIdentity(
    track: Track,
    favorite: Boolean,
    onFavorite: (() -> Unit)?,
    expanded: Boolean,
    onArtwork: () -> Unit,
    showArtwork: Boolean = true,
) {
    // The 64 dp minimum height still applies when both the artwork and the favorite button are
    // left out and only the text column remains.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).testTag("player-track-identity"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showArtwork) {
            Box(
                Modifier.size(48.dp).clip(RoundedCornerShape(8.dp)).semantics {
                    // The semantics sit on the same box as clickable, so the spoken text belongs
                    // to the tappable tile. It names the action a tap performs: collapse wording
                    // while expanded, expand wording otherwise.
                    contentDescription = if (expanded) "收起专辑封面" else "展开专辑封面"
                }.clickable(role = Role.Button, onClick = onArtwork),
            ) {
                // The image has no description of its own because the enclosing box already
                // announces the action. Crop fills the 48 dp square without letterboxing.
                AsyncImage(
                    track.coverUrl,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // A 16 dp corner badge on a translucent black backing. It shows the down arrow
                // while expanded and the image icon otherwise.
                Icon(
                    if (expanded) Icons.Rounded.KeyboardArrowDown else Icons.Rounded.Image,
                    null,
                    Modifier
                        .align(Alignment.BottomEnd)
                        .size(16.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(topStart = 4.dp))
                        .padding(2.dp),
                    tint = Color.White,
                )
            }
        }
        // weight(1f) gives the text column whatever width the artwork and favorite button leave.
        // Long titles and album lines therefore ellipsize instead of pushing the button off the
        // row.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TrackTitleWithBadges(
                track = track.summary,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "林晓 · ${track.albumTitle}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (onFavorite != null) {
            // selected lets accessibility services report the favorite state alongside the
            // changing description. The 48 dp size keeps a full touch target around the 24 dp
            // icon.
            IconButton(
                onClick = onFavorite,
                modifier = Modifier
                    .size(48.dp)
                    .testTag("favorite-track")
                    .semantics { selected = favorite },
            ) {
                Icon(
                    if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = if (favorite) "取消收藏" else "收藏歌曲",
                    Modifier.size(24.dp),
                    tint = if (favorite) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            }
        }
    }
}

/**
 * Lays out up to four tiles in one row. Download appears only when onDownload is given. The
 * accompaniment toggle appears only when the current track has a non-blank accompaniment URL.
 * Share always appears, and the last tile is either related content or the queue. Each visible
 * tile takes weight(1f), so with three tiles each gets a third of the width. A null downloadStatus
 * is treated like any status that is not downloaded.
 */
@Composable
internal fun ReadingUtilities(
    state: PlayerState,
    downloadStatus: SongDownloadStatus?,
    progress: Int?,
    onDownload: (() -> Unit)?,
    onRemoveDownload: (() -> Unit)?,
    onShare: () -> Unit,
    onRelated: (() -> Unit)?,
    onQueue: () -> Unit,
    onAccompaniment: () -> Unit,
) {
    // Remembered across recompositions, so the dialog stays open until the user confirms or
    // dismisses. Tapping a downloaded tile only sets this flag; it does not remove anything
    // directly.
    var confirmRemoval by remember { mutableStateOf(false) }
    if (confirmRemoval) {
        // Both outcomes clear the flag. Confirm then calls onRemoveDownload through a safe call,
        // so a null callback just closes the dialog. count is 1 because this row acts on a single
        // track.
        DownloadRemovalDialog(
            count = 1,
            onConfirm = {
                confirmRemoval = false
                onRemoveDownload?.invoke()
            },
            onDismiss = { confirmRemoval = false },
        )
    }

    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp).testTag("player-utility-row"),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (onDownload != null) {
            // The label follows the status. Downloading shows the percentage, so progress 42 gives
            // "42%" and a null progress reads as "0%". Failed shows retry wording, and every other
            // status, including null, shows download wording. The tile is disabled while
            // Downloading, so it ignores taps until the status changes.
            ReadingUtility(
                label = when (downloadStatus) {
                    SongDownloadStatus.Downloading -> "${progress ?: 0}%"
                    SongDownloadStatus.Failed -> "重试"
                    else -> "下载"
                },
                description = if (downloadStatus == SongDownloadStatus.Downloaded) {
                    "删除已下载的原唱"
                } else {
                    "下载原唱"
                },
                modifier = Modifier.weight(1f).testTag("download-track"),
                enabled = downloadStatus != SongDownloadStatus.Downloading,
                accent = downloadStatus == SongDownloadStatus.Downloaded,
                onClick = if (downloadStatus == SongDownloadStatus.Downloaded && onRemoveDownload != null) {
                    { confirmRemoval = true }
                } else {
                    // This branch handles every case except Downloaded with a removal callback
                    // present. A Downloaded track with a null onRemoveDownload therefore calls
                    // onDownload again.
                    onDownload
                },
            ) {
                // While downloading, a determinate ring replaces the icon. The percentage is
                // divided by 100, so 42 becomes 0.42, and a null progress draws an empty ring.
                if (downloadStatus == SongDownloadStatus.Downloading) {
                    CircularProgressIndicator(
                        progress = { (progress ?: 0) / 100f },
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The done icon appears only for Downloaded. The icon carries no description
                    // because the tile's merged description speaks for it.
                    Icon(
                        if (downloadStatus == SongDownloadStatus.Downloaded) {
                            Icons.Rounded.DownloadDone
                        } else {
                            Icons.Rounded.Download
                        },
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
        // A null currentTrack yields a null URL, which isNullOrBlank treats as blank. The toggle
        // is therefore hidden when no track is loaded.
        if (!state.currentTrack?.accompanimentUrl.isNullOrBlank()) {
            ReadingUtility(
                label = when {
                    // sourceSwitching is checked before accompanimentActive, so during a switch
                    // both the label and the description report the switch. Otherwise the label
                    // names the source now playing, while the description names the source a tap
                    // switches to.
                    state.sourceSwitching -> "切换"
                    state.accompanimentActive -> "伴奏"
                    else -> "原唱"
                },
                description = when {
                    state.sourceSwitching -> "正在切换音源"
                    state.accompanimentActive -> "切换到原唱"
                    else -> "切换到伴奏"
                },
                modifier = Modifier
                    .weight(1f)
                    .testTag("toggle-accompaniment")
                    .semantics { selected = state.accompanimentActive },
                enabled = !state.sourceSwitching,
                accent = true,
                onClick = onAccompaniment,
            ) {
                // An indeterminate spinner, with no progress value, shows while switching, because
                // the switch reports no fraction.
                if (state.sourceSwitching) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        strokeWidth = 2.dp,
                    )
                } else {
                    // The badge is filled with primary while the accompaniment plays and outlined
                    // otherwise. The text color flips to onPrimary so it stays readable on the
                    // fill.
                    Box(
                        Modifier.height(32.dp).width(36.dp).clip(RoundedCornerShape(6.dp))
                            .background(
                                if (state.accompanimentActive) MaterialTheme.colorScheme.primary else Color.Transparent,
                            )
                            .border(
                                1.dp,
                                MaterialTheme.colorScheme.primary.copy(alpha = .7f),
                                RoundedCornerShape(6.dp),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "AC",
                            color = if (state.accompanimentActive) {
                                MaterialTheme.colorScheme.onPrimary
                            } else {
                                MaterialTheme.colorScheme.primary
                            },
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 16.sp,
                        )
                    }
                }
            }
        }

        ReadingUtility("分享", "分享歌曲", Modifier.weight(1f).testTag("share-track"), onClick = onShare) {
            // The outer utility's merged description speaks for this button, so the icon is hidden
            // from accessibility. The tint is the content color the utility provides.
            Icon(
                Icons.Rounded.Share,
                contentDescription = null,
                modifier = Modifier.size(22.dp).semantics { hideFromAccessibility() },
                tint = LocalContentColor.current,
            )
        }
        // Whether onRelated is null decides everything here. The label, description, test tag,
        // icon and action all switch together, so the tile never shows related content while
        // opening the queue. The queue description includes the queue size, for example "共 12 首".
        ReadingUtility(
            label = if (onRelated != null) "相关" else "待播",
            description = if (onRelated != null) "歌曲版本与关联影像" else "播放队列，共 ${state.queue.size} 首",
            modifier = Modifier
                .weight(1f)
                .testTag(if (onRelated != null) "open-related-content" else "utility-open-queue"),
            onClick = onRelated ?: onQueue,
        ) {
            Icon(
                if (onRelated != null) Icons.Rounded.Movie else Icons.AutoMirrored.Rounded.QueueMusic,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
        }
    }
}

/**
 * A single tile with an icon slot above a label, where the whole column acts as one button.
 * mergeDescendants with contentDescription makes screen readers announce description instead of
 * the label text. clip comes before clickable, so the ripple stays inside the rounded shape.
 * padding comes after clickable, so the padded area still responds to taps. accent switches both
 * the icon color and the label color to primary.
 */
@Composable
private fun ReadingUtility(
    label: String,
    description: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    accent: Boolean = false,
    onClick: () -> Unit,
    icon: @Composable () -> Unit,
) {
    val color = if (accent) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier
            .heightIn(min = 64.dp)
            .clip(RoundedCornerShape(12.dp))
            .semantics(mergeDescendants = true) { contentDescription = description }
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 4.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // An Icon with no explicit tint takes LocalContentColor, so it picks up the accent color
        // without each caller passing a tint. The fixed 32 dp box keeps the labels aligned across
        // tiles whatever the icon size.
        CompositionLocalProvider(LocalContentColor provides color) {
            Box(Modifier.height(32.dp), Alignment.Center, content = { icon() })
        }
        // The label may wrap to two lines, so longer labels still fit within equal-width tiles.
        Text(
            label,
            color = color,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The top row shows elapsed time, the seek slider and the total time. Below it, shuffle, previous,
 * play/pause, next and repeat are spread across the width. Shuffle and repeat only display the
 * current state; changing them is left to onShuffle and onRepeat.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ReadingTransport(
    state: PlayerState,
    onToggle: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onSeek: (Long) -> Unit,
    onShuffle: () -> Unit,
    onRepeat: () -> Unit,
    compact: Boolean = false,
) {
    // Uses the player's reported duration when it is positive, otherwise the track's declared
    // seconds. For example, with durationMs 0 and durationSeconds 215 this gives 215000 ms. If
    // both are missing it is 0, so every use below clamps it to at least 1.
    val duration = state.durationMs.takeIf { it > 0 } ?: 1_000L * (state.currentTrack?.durationSeconds ?: 0)
    Column(
        Modifier.fillMaxWidth().testTag("player-transport"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                readingPosition(state.positionMs),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
            )
            // The value is clamped into 0..duration, so a position past the end pins the thumb at
            // the end instead of falling outside valueRange. For example, 230000 with a duration
            // of 215000 shows 215000. onSeek fires on every drag change, not only on release, with
            // the float truncated to whole milliseconds.
            Slider(
                value = state.positionMs.coerceIn(0, duration.coerceAtLeast(1)).toFloat(),
                onValueChange = { onSeek(it.toLong()) },
                modifier = Modifier.weight(1f).heightIn(min = 48.dp).testTag("playback-progress").semantics {
                    contentDescription = "播放进度"
                },
                valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
                colors = SliderDefaults.colors(
                    thumbColor = MaterialTheme.colorScheme.primary,
                    activeTrackColor = MaterialTheme.colorScheme.primary,
                    inactiveTrackColor = MaterialTheme.colorScheme.outline,
                ),
                thumb = {
                    Box(
                        Modifier.size(14.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
                    )
                },
                track = {
                    Box(Modifier.fillMaxWidth().height(3.dp).background(MaterialTheme.colorScheme.outline)) {
                        // The custom track fills a fraction equal to position divided by duration,
                        // clamped to 0..1; for example, 107500 / 215000 fills half. It reads
                        // state.positionMs rather than the slider's own value, so the fill follows
                        // the position the player reports.
                        Box(
                            Modifier.fillMaxWidth(
                                (state.positionMs.toFloat() / duration.coerceAtLeast(1)).coerceIn(0f, 1f),
                            )
                                .fillMaxHeight()
                                .background(MaterialTheme.colorScheme.primary),
                        )
                    }
                },
            )
            // The total time comes from the same fallback duration. When neither source is known
            // it shows "0:00".
            Text(
                readingPosition(duration),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                fontFamily = FontFamily.Monospace,
            )
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Smaller play button on compact layouts or narrow widths.
            val transportButton = if (compact || maxWidth < 300.dp) 64.dp else 72.dp
            // SpaceBetween pushes shuffle and repeat to the edges and spreads the other three
            // controls evenly between them.
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = onShuffle,
                    modifier = Modifier.size(48.dp).testTag("toggle-shuffle"),
                ) {
                    // The shuffle icon is the same in both states. Only the tint and the
                    // description show whether shuffle is on.
                    Icon(
                        Icons.Rounded.Shuffle,
                        contentDescription = if (state.shuffleEnabled) "随机播放已开启" else "随机播放已关闭",
                        modifier = Modifier.size(22.dp),
                        tint = if (state.shuffleEnabled) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
                IconButton(
                    onClick = onPrevious,
                    modifier = Modifier.size(48.dp).testTag("previous-track"),
                ) {
                    Icon(
                        Icons.Rounded.SkipPrevious,
                        contentDescription = "上一首",
                        Modifier.size(34.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
                // The Surface draws the circular primary background. The IconButton inside sets
                // its size from transportButton, 64 or 72 dp.
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary,
                ) {
                    IconButton(
                        onClick = onToggle,
                        Modifier
                            .size(transportButton)
                            .testTag("toggle-playback"),
                    ) {
                        Icon(
                            if (state.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                            contentDescription = if (state.isPlaying) "暂停播放" else "继续播放",
                            Modifier.size(34.dp),
                            tint = MaterialTheme.colorScheme.onPrimary,
                        )
                    }
                }
                IconButton(
                    onClick = onNext,
                    modifier = Modifier.size(48.dp).testTag("next-track"),
                ) {
                    Icon(
                        Icons.Rounded.SkipNext,
                        contentDescription = "下一首",
                        Modifier.size(34.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
                IconButton(
                    onClick = onRepeat,
                    modifier = Modifier.size(48.dp).testTag("cycle-repeat"),
                ) {
                    // Only REPEAT_MODE_ONE gets the single-repeat icon. The description treats any
                    // mode other than ONE or ALL as off, and the tint is primary for every mode
                    // except REPEAT_MODE_OFF.
                    Icon(
                        if (state.repeatMode == Player.REPEAT_MODE_ONE) Icons.Rounded.RepeatOne else Icons.Rounded.Repeat,
                        contentDescription = when (state.repeatMode) {
                            Player.REPEAT_MODE_ONE -> "单曲循环"
                            Player.REPEAT_MODE_ALL -> "列表循环"
                            else -> "循环已关闭"
                        },
                        modifier = Modifier.size(22.dp),
                        tint = if (state.repeatMode != Player.REPEAT_MODE_OFF) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                    )
                }
            }
        }
    }
}

/**
 * Formats milliseconds as minutes:seconds, truncating to whole seconds; for example, 215999 ms
 * gives "3:35". Negative input clamps to "0:00". Minutes are not rolled into hours, so 3725000 ms
 * gives "62:05".
 */
private fun readingPosition(positionMs: Long): String {
    val seconds = (positionMs / 1000L).coerceAtLeast(0L)
    return "%d:%02d".format(seconds / 60L, seconds % 60L)
}
