/*
 * Keeps playback preferences as one JSON string under a single DataStore key, decoding missing or
 * unreadable data to defaults. Callers observe changes through the flow, take a one-shot snapshot
 * with read, or use update, which runs its transform inside DataStore's serialized edit.
 */
package cz.quavimex.tv.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Persists [PlaybackPreferences] as a JSON-serialized string in DataStore Preferences.
 */
class PlaybackPreferencesStore(private val context: Context) {
  private val key = stringPreferencesKey("playback_prefs")
  /**
   * Stored JSON with fields the class lacks still decodes instead of falling back to defaults.
   */
  private val json = Json { ignoreUnknownKeys = true }

  val flow: Flow<PlaybackPreferences> = context.dataStore.data.map { prefs ->
    decode(prefs[key])
  }

  // Missing or unparsable data falls back to the defaults.
  private fun decode(raw: String?): PlaybackPreferences {
    if (raw == null) {
      return PlaybackPreferences()
    }
    return runCatching { json.decodeFromString<PlaybackPreferences>(raw) }
      .getOrDefault(PlaybackPreferences())
  }

  suspend fun read(): PlaybackPreferences {
    val raw = context.dataStore.data.first()[key]
    return decode(raw)
  }

  suspend fun update(block: (PlaybackPreferences) -> PlaybackPreferences): PlaybackPreferences {
    // This placeholder is replaced inside the edit; if the edit throws, the exception propagates
    // and it is never returned.
    var result = PlaybackPreferences()
    context.dataStore.edit { prefs ->
      val current = decode(prefs[key])
      val updated = block(current)
      result = updated
      // The transform's result is written back even when it equals the current value.
      prefs[key] = json.encodeToString(updated)
    }
    return result
  }
}
