/*
 * Persists equalizer settings in private shared preferences and exposes them, along with the last
 * reported response, as state flows. Settings are read and sanitized once at construction. After
 * that, update() replaces them: it publishes to the flow first and then writes the preferences.
 * reportResponse() copies a PreparedAudioEffects into the response flow, which stays null until
 * the first report.
 */
package com.peldenia.music.playback

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AudioEffectsStore(context: Context) {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences("audio-effects-v1", Context.MODE_PRIVATE)

    /**
     * readSettings() runs during construction, so preferences must be declared before this
     * property.
     */
    private val mutableSettings = MutableStateFlow(readSettings())
    val settings: StateFlow<AudioEffectsSettings> = mutableSettings.asStateFlow()

    private val mutableResponse = MutableStateFlow<AudioEffectsResponse?>(null)
    val response: StateFlow<AudioEffectsResponse?> = mutableResponse.asStateFlow()

    internal fun reportResponse(prepared: PreparedAudioEffects) {
        mutableResponse.value = AudioEffectsResponse(
            settings = prepared.settings,
            sampleRate = prepared.sampleRate,
            headroomDb = prepared.configuration.headroomDb,
        )
    }

    private fun readSettings(): AudioEffectsSettings {
        // A missing key counts as version 1, so stores that never wrote a version are treated as
        // legacy.
        val version = preferences.getInt("eq-version", 1)
        val migrateLegacyEq = version < 2
        val presetRawValue = preferences.getString("preset", "balanced")
        // An unknown or missing preset id falls back to Balanced.
        val preset = AudioEffectsPreset.entries.firstOrNull { it.id == presetRawValue }
            ?: AudioEffectsPreset.Balanced
        // Stored values pass through sanitized(), so a corrupt strength or band is reset or
        // clamped here.
        return AudioEffectsSettings(
            enabled = preferences.getBoolean("enabled", false),
            preset = preset,
            strength = preferences.getFloat("strength", 1f),
            spatial = !migrateLegacyEq && preferences.getBoolean("spatial", false),
            customBandsDb = List(10) { index ->
                preferences.getFloat("band-$index", 0f)
            },
        ).sanitized()
    }

    fun update(settings: AudioEffectsSettings) {
        val value = settings.sanitized()
        // The flow receives the sanitized copy, so observers never see out-of-range input.
        mutableSettings.value = value
        // Without commit = true, edit applies asynchronously, so the disk write may trail the flow
        // update.
        preferences.edit {
            // Saves older than version 2 do not restore the spatial toggle.
            putInt("eq-version", 2)
            putBoolean("enabled", value.enabled)
            putString("preset", value.preset.id)
            putFloat("strength", value.strength)
            putBoolean("spatial", value.spatial)
            // All ten band keys are rewritten, because sanitized() always yields exactly ten
            // entries.
            value.customBandsDb.forEachIndexed { index, decibels ->
                putFloat("band-$index", decibels)
            }
        }
    }
}
