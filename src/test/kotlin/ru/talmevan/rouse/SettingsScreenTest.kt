/*
 * Drives the real MainActivity under Robolectric to check that each settings control writes
 * through to stored settings and, where timing changes, re-arms the AlarmManager alarm to the slot
 * those settings give after now. Every test begins with openSettings, which waits for the start-up
 * alarm, launches through the launcher intent and opens the settings screen; it also fills the
 * scenario field that later onActivity calls depend on, so it must run first. Checks poll storage
 * and the shadow alarm with eventually, and the collected screen texts with compose.waitUntil.
 * closeApps runs after each test.
 */
package ru.talmevan.rouse

import android.app.Activity
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.talmevan.rouse.presentation.MainActivity
import ru.talmevan.rouse.presentation.screen.settings.SettingsViewModel

/** The settings screen, as RouseApp joins it to SettingsViewModel. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * An empty compose rule hosts no activity of its own; its finders only reach the composition
     * that launchApp starts, so they work only after openSettings.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Set only by openSettings; a test that touches it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeApp() = closeApps()

    /**
     * Scrolls first because a control lower in the settings list may not be composed on screen;
     * the lookup expects exactly one node with this text, so a label shown twice fails it.
     */
    private fun click(value: String) = compose.onNodeWithText(value).performScrollTo().performClick()

    /**
     * Membership in screenTexts, so it matches a whole text entry exactly, never a substring.
     */
    private fun shows(value: String) = compose.screenTexts().contains(value)

    private fun openSettings() {
        // Lets the alarm armed on the app's start settle before any test changes a setting, so
        // later alarm checks see the re-arm.
        awaitColdStart()
        scenario = launchApp()
        // The main screen draws once the settings are read, off the main thread.
        compose.waitUntil { shows("Настройки") }
        click("Настройки")
        compose.waitUntil { shows("Назад") }
    }

    /**
     * Nodes carrying SetProgress come in tree order, so index 0 is the interval slider and 1 the
     * duration slider; the value is in the slider's own units, such as 3f for hours or 90f for
     * seconds.
     */
    private fun slider(index: Int, value: Float) =
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[index]
            .performSemanticsAction(SemanticsActions.SetProgress) { it(value) }

    /**
     * The !! fails the test when nothing is armed; converting to the device zone lets tests read
     * the local hour and minute.
     */
    private fun localAlarm() = Instant.ofEpochMilli(nextAlarmAt()!!).atZone(ZoneId.systemDefault())

    @Test
    fun settingsShowStoredValuesAndBothBackWaysReturn() {
        // Saved before launch so the screen's first read shows them; the other expected texts are
        // the untouched defaults.
        saveSettings { it.copy(minuteOfHour = 7, windowStart = LocalTime.of(9, 30)) }
        openSettings()
        assertTrue(compose.screenTexts().containsAll(listOf(":07", "Каждый час", "9:30", "22:00", "По умолчанию", "2 мин")))
        // First back way: the screen's own back button.
        click("Назад")
        compose.waitUntil { shows("Напоминания включены") }
        click("Настройки")
        compose.waitUntil { shows("Назад") }
        // Second back way: the system back through the activity's dispatcher, which must also
        // return to the main screen.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil { shows("Напоминания включены") }
    }

    @Test
    fun minutePickedInTheDialogIsSavedAndReArmed() {
        openSettings()
        click("Минута часа")
        // The minute list is lazy, so ":15" may not exist as a node until the list is scrolled to
        // its index.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(15)
        click(":15")
        // Waits on both the stored minute and the alarm, since saving and re-arming finish off the
        // main thread and not necessarily together.
        eventually { storedSettings().minuteOfHour == 15 && nextAlarmAt() == slotAfterNow(storedSettings()) }
        // For example, at 10:20 with minute 15 the slot is 11:15, so the minute reads 15 on any
        // day.
        assertEquals(15, localAlarm().minute)
    }

    @Test
    fun intervalSliderSavesOnReleaseWithItsPluralLabel() {
        openSettings()
        slider(0, 3f)
        eventually { storedSettings().intervalHours == 3 && nextAlarmAt() == slotAfterNow(storedSettings()) }
        // The label appears only once the new interval has come back from storage into the screen.
        compose.waitUntil { shows("Каждые 3 часа") }
        // Steps of 3 hours from the window's start at 8:00, or tomorrow's first slot.
        assertEquals(0, (localAlarm().hour - 8) % 3)
    }

    @Test
    fun windowBoundsAreSavedAndAnEqualBoundIsRefusedWithADialog() {
        openSettings()
        lateinit var model: SettingsViewModel
        // Takes the activity's own SettingsViewModel, so the calls change the screen's state
        // directly without going through the time pickers.
        scenario.onActivity { model = ViewModelProvider(it)[SettingsViewModel::class.java] }
        // 23:00:45 is stored as 23:00, so the seconds are dropped.
        model.setWindowEnd(LocalTime.of(23, 0, 45))
        eventually { storedSettings().windowEnd == LocalTime.of(23, 0) && nextAlarmAt() == slotAfterNow(storedSettings()) }

        // Clears the alarm so the null check below proves the refused change armed nothing.
        cancelArmedAlarms()
        model.setWindowStart(LocalTime.of(23, 0))
        compose.waitUntil(5_000) { shows("Начало и конец окна не могут совпадать") }
        // Start keeps its default of 8:00, so the equal bound never reached storage.
        assertEquals(LocalTime.of(8, 0), storedSettings().windowStart)
        assertNull(nextAlarmAt())
        compose.onNodeWithText("ОК").performClick()
        compose.waitUntil { !shows("Начало и конец окна не могут совпадать") }

        // After the dialog closes, the window start picker still opens, so the screen is usable
        // again.
        click("Начало окна")
        compose.waitUntil { shows("Выберите время") }
    }

    @Test
    fun soundSwitchAndRingtonePicksAreSavedOnlyWhenTheRingtoneOpens() {
        openSettings()
        // The first toggle on the screen is the sound switch.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        eventually { !storedSettings().soundEnabled }

        // A small file that exists, so the picked URI points at something that can be opened.
        val tone = File(app.filesDir, "tone.ogg").apply { writeBytes(ByteArray(16)) }
        pickRingtone(Uri.fromFile(tone))
        eventually { storedSettings().ringtoneUri == Uri.fromFile(tone).toString() }
        compose.waitUntil { !shows("По умолчанию") }

        // Picking the system default alarm tone stores null, the same as never choosing one.
        pickRingtone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        eventually { storedSettings().ringtoneUri == null }

        // missing.ogg is never written, so opening it fails; the stored value stays null from the
        // step before.
        pickRingtone(Uri.fromFile(File(app.filesDir, "missing.ogg")))
        compose.waitUntil(5_000) { shows("Выбранную мелодию не удаётся открыть") }
        assertNull(storedSettings().ringtoneUri)
        compose.onNodeWithText("ОК").performClick()
        compose.waitUntil { !shows("Выбранную мелодию не удаётся открыть") }
    }

    /**
     * Clicking the ringtone row starts the system picker for a result; Robolectric only records
     * it, so the test checks its action and hands back the chosen URI itself, as the picker would.
     */
    private fun pickRingtone(uri: Uri) {
        click("Мелодия")
        scenario.onActivity {
            val picker = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
            shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri))
        }
    }

    @Test
    fun vibrationSwitchIsSaved() {
        openSettings()
        // The second toggle is the vibration switch.
        compose.onAllNodes(isToggleable())[1].performScrollTo().performClick()
        eventually { !storedSettings().vibrationEnabled }
        // Sound stays on, so each switch writes only its own field.
        assertTrue(storedSettings().soundEnabled)
    }

    @Test
    fun durationSliderSavesOnReleaseAndReadsInMinutesAndSeconds() {
        openSettings()
        slider(1, 90f)
        // 90 seconds must read as 1 min 30 s, and the default 2 min label must be gone.
        eventually { storedSettings().signalDurationSeconds == 90 }
        compose.waitUntil { shows("1 мин 30 с") }
        assertFalse(shows("2 мин"))
    }
}
