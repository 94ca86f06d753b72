package ru.talmevan.rouse

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.talmevan.rouse.domain.alarm.nextTrigger
import ru.talmevan.rouse.domain.model.RouseSettings
import ru.talmevan.rouse.presentation.screen.settings.TIME_FORMAT

/** The app's start; also the README's start command, which prints what the main screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun closeApp() = closeApps()

    @Test
    fun coldStartArmsTheNextAlarmAndShowsTheMainScreen() {
        awaitColdStart()
        val expected = RouseSettings().nextTrigger(ZonedDateTime.now())!!
        assertEquals(expected.toInstant().toEpochMilli(), nextAlarmAt())

        launchApp()
        compose.waitUntil(5_000) { compose.screenTexts().isNotEmpty() }
        val texts = compose.screenTexts()
        println("Main screen:\n" + texts.joinToString("\n") { "  $it" })
        val day = if (expected.toLocalDate() == ZonedDateTime.now().toLocalDate()) "сегодня" else "завтра"
        assertEquals(
            listOf(
                "Напоминания", "Напоминания включены", "Минута часа: 00", "Окно: 8:00–22:00",
                "Следующий сигнал $day в ${expected.format(TIME_FORMAT)}", "Настройки",
            ),
            texts.take(6),
        )
    }
}
