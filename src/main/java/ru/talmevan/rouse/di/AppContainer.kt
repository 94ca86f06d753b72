/*
 * Wires settings storage to alarm scheduling: a preferences DataStore backs the settings
 * repository, whose settings flow feeds the alarm scheduler together with a system alarm sink and
 * a wall-clock source. Properties initialize top to bottom, so the repository must stay declared
 * before the scheduler.
 */
package ru.talmevan.rouse.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.File
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ru.talmevan.rouse.data.alarm.AlarmScheduler
import ru.talmevan.rouse.data.alarm.SystemAlarmSink
import ru.talmevan.rouse.data.local.prefs.SettingsRepository

private const val SETTINGS_FILE_NAME = "rouse_settings"

class AppContainer(context: Context) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings; Default runs
     * work off the main thread.
     */
    val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Настройки хранятся в device-protected контексте.
    private val storageContext = context.createDeviceProtectedStorageContext()

    /**
     * A corrupted file is replaced with empty preferences rather than failing every read.
     */
    private val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { emptyPreferences() },
        produceFile = { File(storageContext.filesDir, "datastore/$SETTINGS_FILE_NAME.preferences_pb") },
    )

    val settingsRepository: SettingsRepository = SettingsRepository(dataStore)

    /**
     * The clock returns the current time in the system default zone on each call.
     */
    val alarmScheduler: AlarmScheduler = AlarmScheduler(
        settingsFlow = settingsRepository.settings,
        sink = SystemAlarmSink(context.applicationContext),
        clock = { ZonedDateTime.now() },
    )
}
