package com.peldenia.music.ui.player

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.peldenia.music.MusicApplication
import com.peldenia.music.playback.AudioEffectsPreset
import com.peldenia.music.playback.AudioEffectsSettings
import com.peldenia.music.playback.AudioEffectsStore
import com.peldenia.music.playback.audioEffectsFrequencies
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Opens the equalizer. Every change is saved to the application's AudioEffectsStore at once, and
 * the player's EnhancementAudioProcessor follows the store's settings.
 */
@Composable
fun AudioEffectsButton(
    color: Color,
    modifier: Modifier = Modifier,
) {
    val store = (LocalContext.current.applicationContext as MusicApplication).audioEffectsStore
    var open by rememberSaveable { mutableStateOf(false) }
    IconButton(
        onClick = { open = true },
        modifier = modifier.testTag("audio-effects-button"),
    ) {
        Icon(Icons.Rounded.GraphicEq, contentDescription = "均衡器", tint = color)
    }
    if (open) {
        AudioEffectsDialog(store = store, onDismiss = { open = false })
    }
}

@Composable
private fun AudioEffectsDialog(
    store: AudioEffectsStore,
    onDismiss: () -> Unit,
) {
    val settings by store.settings.collectAsState()
    val update = { next: AudioEffectsSettings -> store.update(next) }
    val custom = settings.preset == AudioEffectsPreset.Custom
    // A preset shows its own gains; only Custom's bands can be moved.
    val gains = if (custom) settings.customBandsDb else settings.preset.bandsDb
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsAudioEffectsButtonKt.doneLabel)
        },
        title = ComposableSingletonsAudioEffectsButtonKt.equalizerTitle,
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                SwitchRow(label = "启用音效", checked = settings.enabled) {
                    update(settings.copy(enabled = it))
                }
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    AudioEffectsPreset.entries.forEach { preset ->
                        FilterChip(
                            selected = settings.preset == preset,
                            onClick = { update(settings.copy(preset = preset)) },
                            label = { Text(preset.label) },
                            enabled = settings.enabled,
                        )
                    }
                }
                audioEffectsFrequencies.forEachIndexed { index, frequency ->
                    BandSlider(
                        label = if (frequency >= 1_000) "${(frequency / 1_000).roundToInt()}k" else "${frequency.roundToInt()}",
                        gainDb = gains[index],
                        enabled = settings.enabled && custom,
                    ) { value ->
                        update(
                            settings.copy(
                                customBandsDb = settings.customBandsDb.toMutableList().also { it[index] = value },
                            ),
                        )
                    }
                }
                if (custom) {
                    TextButton(
                        onClick = { update(settings.copy(customBandsDb = List(10) { 0f })) },
                        enabled = settings.enabled,
                        content = ComposableSingletonsAudioEffectsButtonKt.resetBandsLabel,
                    )
                } else {
                    // Copies the preset's gains into the custom bands, so editing starts from them.
                    TextButton(
                        onClick = {
                            update(settings.copy(preset = AudioEffectsPreset.Custom, customBandsDb = settings.preset.bandsDb))
                        },
                        enabled = settings.enabled,
                        content = ComposableSingletonsAudioEffectsButtonKt.customizeFromPresetLabel,
                    )
                }
                Text(
                    text = "强度 ${(settings.strength * 100).roundToInt()}%",
                    style = MaterialTheme.typography.labelLarge,
                )
                Slider(
                    value = settings.strength,
                    onValueChange = { update(settings.copy(strength = it)) },
                    enabled = settings.enabled,
                )
                SwitchRow(label = "空间声场", checked = settings.spatial, enabled = settings.enabled) {
                    update(settings.copy(spatial = it))
                }
            }
        },
    )
}

@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row toggles, so the label names the switch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

@Composable
private fun BandSlider(
    label: String,
    gainDb: Float,
    enabled: Boolean,
    onChange: (Float) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(36.dp), style = MaterialTheme.typography.labelMedium)
        Slider(
            value = gainDb,
            onValueChange = onChange,
            modifier = Modifier.weight(1f),
            enabled = enabled,
            valueRange = -6f..6f,
        )
        Text(
            text = String.format(Locale.ROOT, "%+.1f dB", gainDb),
            modifier = Modifier.width(56.dp),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
