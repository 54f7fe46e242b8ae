package cz.quavimex.tv.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The one preferences file that AccountStore and PlaybackPreferencesStore share. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "kino")
