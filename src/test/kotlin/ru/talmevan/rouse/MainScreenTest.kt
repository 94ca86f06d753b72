package ru.talmevan.rouse

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import ru.talmevan.rouse.presentation.screen.main.MainViewModel
import ru.talmevan.rouse.presentation.screen.main.NextTriggerLabel

/** The main screen's status, the on/off switch, permission warnings, the auto-start hint. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun closeApp() = closeApps()

    private fun text(value: String) = compose.onNodeWithText(value)

    private fun click(value: String) = text(value).performScrollTo().performClick()

    private fun provideAppDetailsScreen() {
        val details = ComponentName("com.android.settings", "Details")
        shadowOf(app.packageManager).addActivityIfNotPresent(details)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            details, IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addDataScheme("package")
            },
        )
    }

    @Test
    fun statusShowsAnOvernightWindowAndIsRefreshedEvery30Seconds() {
        saveSettings { it.copy(windowStart = LocalTime.of(22, 0), windowEnd = LocalTime.of(6, 0), minuteOfHour = 5) }
        launchApp()
        text("Окно: 22:00–6:00 (через полночь)").assertIsDisplayed()
        text("Минута часа: 05").assertIsDisplayed()

        var now = ZonedDateTime.of(2026, 3, 2, 5, 0, 0, 0, ZoneId.systemDefault())
        val container = app.container
        val model = MainViewModel(container.settingsRepository, container.alarmScheduler, container.applicationScope) { now }
        val collector = CoroutineScope(Dispatchers.Main).launch { model.uiState.collect {} }
        eventually { model.uiState.value != null }
        assertEquals(NextTriggerLabel.Today(LocalTime.of(5, 5)), model.uiState.value!!.nextTrigger)
        now = now.withHour(7)
        ShadowLooper.idleMainLooper(29, TimeUnit.SECONDS)
        assertEquals(NextTriggerLabel.Today(LocalTime.of(5, 5)), model.uiState.value!!.nextTrigger)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(NextTriggerLabel.Today(LocalTime.of(22, 5)), model.uiState.value!!.nextTrigger)
        collector.cancel()
    }

    @Test
    fun theSwitchTurnsRemindersOffAndOn() {
        awaitColdStart()
        launchApp()
        compose.onAllNodes(isToggleable()).onFirst().performClick()
        eventually { nextAlarmAt() == null }
        assertFalse(storedSettings().enabled)
        compose.waitUntil { compose.screenTexts().contains("Сигналы не запланированы") }
        text("Напоминания выключены").assertIsDisplayed()

        compose.onAllNodes(isToggleable()).onFirst().performClick()
        eventually { nextAlarmAt() != null }
        assertTrue(storedSettings().enabled)
        assertEquals(slotAfterNow(storedSettings()), nextAlarmAt())
    }

    @Test
    fun permissionCardsAskOrOpenTheirScreensAndFallBackToTheAppDetails() {
        val scenario = launchApp()
        val shadowApp = shadowOf(app)
        assertTrue(compose.screenTexts().containsAll(listOf("Уведомления запрещены", "Оптимизация батареи включена")))

        click("Разрешить")
        scenario.onActivity {
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission.requestedPermissions.single())
        }
        click("Отключить")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowApp.nextStartedActivity.action)
        shadowApp.clearNextStartedActivities()

        // Only the app's details screen exists: the full-screen screen falls back to it.
        shadowApp.checkActivities(true)
        provideAppDetailsScreen()
        click("Открыть настройки")
        val details = shadowApp.nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.action)
        assertEquals("package:ru.talmevan.rouse", details.dataString)

        // Granted while the app was in the background: the cards go on the next resume.
        shadowApp.grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        compose.waitForIdle()
        assertFalse(compose.screenTexts().contains("Уведомления запрещены"))
        assertFalse(compose.screenTexts().contains("Оптимизация батареи включена"))
    }

    @Test
    fun notificationsCardBelowApi33OpensTheAppDetails() {
        launchApp()
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            click("Разрешить")
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity?.action)
    }

    @Test
    fun autostartHintOpensTheVendorScreenOrTheAppDetailsAndStaysDismissed() {
        val shadowApp = shadowOf(app)
        shadowApp.checkActivities(true)
        val honor = ComponentName(
            "com.hihonor.systemmanager",
            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        )
        shadowOf(app.packageManager).addActivityIfNotPresent(honor)
        launchApp().use {
            click("Открыть")
            assertEquals(honor, shadowApp.nextStartedActivity.component)
            shadowOf(app.packageManager).removeActivity(honor)
            provideAppDetailsScreen()
            click("Открыть")
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowApp.nextStartedActivity.action)

            click("Понятно")
            compose.waitUntil { !compose.screenTexts().contains("Автозапуск") }
        }
        eventually { storedSettings().autostartHintDismissed }
        launchApp()
        compose.waitUntil { compose.screenTexts().isNotEmpty() }
        assertFalse(compose.screenTexts().contains("Автозапуск"))
        assertNull(compose.screenTexts().firstOrNull { it.startsWith("На некоторых") })
    }
}
