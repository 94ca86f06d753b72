/*
 * Checks that settings are written to a DataStore file in device-protected storage and read back
 * whole by a fresh AppContainer, as after a restart, and that toRouseSettingsOrDefault falls back
 * to defaults or clamps into range. containerOver builds a container whose device-protected
 * context points its files directory at a chosen folder. A test can then place a copied or damaged
 * file there and read it through the repository's flow exactly as the app would on a cold start.
 */
package ru.talmevan.rouse

import android.content.Context
import android.content.ContextWrapper
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.File
import java.time.LocalTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.talmevan.rouse.data.local.prefs.SettingsKeys
import ru.talmevan.rouse.data.local.prefs.toRouseSettingsOrDefault
import ru.talmevan.rouse.di.AppContainer
import ru.talmevan.rouse.domain.model.RouseSettings
import ru.talmevan.rouse.presentation.RouseViewModelFactory
import ru.talmevan.rouse.presentation.screen.settings.SettingsViewModel

/** Settings storage, and SettingsMapping's fallbacks. */
@RunWith(RobolectricTestRunner::class)
class SettingsStorageTest {

    /**
     * Relative to the files directory; both the restart copy and the damaged file must land where
     * the app's preferences store looks.
     */
    private val settingsFile = "datastore/rouse_settings.preferences_pb"

    /** A fresh container, as after a restart, over device-protected storage in [dir]. */
    private fun containerOver(dir: File): AppContainer = AppContainer(object : ContextWrapper(app) {
        // Only the device-protected context is redirected, so these tests depend on the container
        // opening its store through that context.
        override fun createDeviceProtectedStorageContext(): Context = object : ContextWrapper(app) {
            override fun getFilesDir() = dir
        }
    })

    /**
     * first() takes the first emitted value, the one read from the file when the store opens.
     */
    private fun readAfterRestart(dir: File) = runBlocking { containerOver(dir).settingsRepository.settings.first() }

    @Test
    fun settingSavedThroughTheViewModelReachesTheFileAndSurvivesARestart() {
        val container = app.container
        // Built through the app's factory from the live container, so the save goes through the
        // same repository that storedSettings reads.
        val model = RouseViewModelFactory(container.settingsRepository, container.alarmScheduler, container.applicationScope)
            .create(SettingsViewModel::class.java)
        model.setMinute(42)
        eventually { storedSettings().minuteOfHour == 42 }

        val restarted = File(app.cacheDir, "restart")
        // Copies the written file into a separate folder so a new container reads it from disk
        // rather than from the live store's memory.
        File(app.createDeviceProtectedStorageContext().filesDir, settingsFile).copyTo(File(restarted, settingsFile))
        // Equal to the defaults with only minute 42 changed, so every other field survived at its
        // default.
        assertEquals(RouseSettings(minuteOfHour = 42), readAfterRestart(restarted))
    }

    @Test
    fun corruptFileReadsAsDefaults() {
        val dir = File(app.cacheDir, "corrupt")
        // Bytes that are not a valid preferences file; reading gives the defaults rather than
        // throwing.
        File(dir, settingsFile).apply { parentFile!!.mkdirs() }.writeBytes(byteArrayOf(1, 2, 3, -1, -1))
        assertEquals(RouseSettings(), readAfterRestart(dir))
    }

    @Test
    fun storedValuesFallBackToDefaultsOrIntoRange() {
        // Minute 75 clamps to 59, interval 0 to 1 and duration 500 to 120; end 1440 minutes
        // (24:00) reverts to its default while start 390 (6:30) is kept; a blank ringtone becomes
        // null.
        val clamped = mutablePreferencesOf(
            SettingsKeys.MINUTE_OF_HOUR to 75, SettingsKeys.INTERVAL_HOURS to 0,
            SettingsKeys.SIGNAL_DURATION_SECONDS to 500, SettingsKeys.WINDOW_END to 1440,
            SettingsKeys.WINDOW_START to 390, SettingsKeys.RINGTONE_URI to " ",
        )
        assertEquals(
            RouseSettings(minuteOfHour = 59, intervalHours = 1, signalDurationSeconds = 120, windowStart = LocalTime.of(6, 30)),
            clamped.toRouseSettingsOrDefault(),
        )
        // A value under the wrong type discards the whole record.
        val wrongType = mutablePreferencesOf(SettingsKeys.ENABLED to false, stringPreferencesKey("minute_of_hour") to "5")
        // ENABLED false is lost too, so the whole record is dropped, not just the bad key.
        assertEquals(RouseSettings(), wrongType.toRouseSettingsOrDefault())
        // Equal bounds put both back to the default window.
        val equalBounds = mutablePreferencesOf(SettingsKeys.WINDOW_START to 600, SettingsKeys.WINDOW_END to 600, SettingsKeys.ENABLED to false)
        // Both bounds at 600 (10:00) revert, while enabled = false is kept.
        assertEquals(RouseSettings(enabled = false), equalBounds.toRouseSettingsOrDefault())
    }
}
