/*
 * Typed Preferences DataStore keys used by SettingsMapping; the string names are what gets stored,
 * so renaming one loses its saved value.
 */
package ru.talmevan.rouse.data.local.prefs

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * Ключи Preferences DataStore. Время окна хранится минутами от полуночи ([0..1439]).
 */
internal object SettingsKeys {
    val ENABLED = booleanPreferencesKey("enabled")
    val MINUTE_OF_HOUR = intPreferencesKey("minute_of_hour")
    /**
     * On read, a value outside 0..1439 falls back to the default, and if start equals end both
     * window ends revert to defaults.
     */
    val WINDOW_START = intPreferencesKey("window_start_minutes")
    val WINDOW_END = intPreferencesKey("window_end_minutes")
    val SOUND_ENABLED = booleanPreferencesKey("sound_enabled")
    /**
     * Absent when no ringtone is chosen, because a blank value removes the key.
     */
    val RINGTONE_URI = stringPreferencesKey("ringtone_uri")
    val VIBRATION_ENABLED = booleanPreferencesKey("vibration_enabled")
    val INTERVAL_HOURS = intPreferencesKey("interval_hours")
    val SIGNAL_DURATION_SECONDS = intPreferencesKey("signal_duration_seconds")
    val AUTOSTART_HINT_DISMISSED = booleanPreferencesKey("autostart_hint_dismissed")
}
