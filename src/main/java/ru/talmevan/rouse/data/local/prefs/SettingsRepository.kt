package ru.talmevan.rouse.data.local.prefs

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ru.talmevan.rouse.domain.model.RouseSettings

/**
 * Настройки поверх Preferences DataStore: чтение через [toRouseSettingsOrDefault],
 * запись целиком через [writeRouseSettings].
 */
class SettingsRepository(private val dataStore: DataStore<Preferences>) {

    val settings: Flow<RouseSettings> = dataStore.data.map { it.toRouseSettingsOrDefault() }

    /** Одно редактирование DataStore: текущие настройки читаются в нём же, [transform] их меняет. */
    suspend fun update(transform: (RouseSettings) -> RouseSettings) {
        dataStore.edit { prefs -> prefs.writeRouseSettings(transform(prefs.toRouseSettingsOrDefault())) }
    }
}
