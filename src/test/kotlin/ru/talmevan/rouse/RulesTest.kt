package ru.talmevan.rouse

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.talmevan.rouse.domain.alarm.inWindow
import ru.talmevan.rouse.domain.alarm.nextTrigger
import ru.talmevan.rouse.domain.alarm.shouldSignalNow
import ru.talmevan.rouse.domain.alarm.signalStopDelayMs
import ru.talmevan.rouse.domain.model.RouseSettings
import ru.talmevan.rouse.domain.permission.PermissionStatus
import ru.talmevan.rouse.domain.permission.PermissionWarning
import ru.talmevan.rouse.domain.permission.permissionWarnings
import ru.talmevan.rouse.presentation.screen.main.NextTriggerLabel
import ru.talmevan.rouse.presentation.screen.main.nextTriggerLabel
import ru.talmevan.rouse.presentation.screen.settings.DurationLabel
import ru.talmevan.rouse.presentation.screen.settings.IntervalLabel
import ru.talmevan.rouse.presentation.screen.settings.durationLabel
import ru.talmevan.rouse.presentation.screen.settings.intervalLabel
import ru.talmevan.rouse.presentation.screen.settings.minuteScrollIndex

/** The domain rules and the screens' labels, without Android. */
class RulesTest {
    private val day = LocalDate.of(2026, 3, 2)
    private val zone = ZoneId.of("Europe/Moscow")
    private fun at(hour: Int, minute: Int, date: LocalDate = day) = ZonedDateTime.of(date, LocalTime.of(hour, minute), zone)
    private fun window(start: Int, end: Int, minute: Int = 0, interval: Int = 1) = RouseSettings(
        windowStart = LocalTime.of(start, 0), windowEnd = LocalTime.of(end, 0), minuteOfHour = minute, intervalHours = interval,
    )

    @Test
    fun nextTriggerStepsFromTheWindowsOpening() {
        // Plain window: strictly after now, the inclusive end, then tomorrow's opening.
        assertEquals(at(11, 15), window(8, 22, minute = 15).nextTrigger(at(10, 20)))
        assertEquals(at(22, 0), window(8, 22).nextTrigger(at(21, 0)))
        assertEquals(at(8, 0, day.plusDays(1)), window(8, 22).nextTrigger(at(22, 0)))
        // Interval steps count from the opening, 8, 11, 14...
        assertEquals(at(11, 0), window(8, 22, interval = 3).nextTrigger(at(8, 0)))
        // Overnight window 22..6 every 3 hours: 22, 1, 4.
        assertEquals(at(1, 0, day.plusDays(1)), window(22, 6, interval = 3).nextTrigger(at(23, 0)))
        assertEquals(at(4, 0), window(22, 6, interval = 3).nextTrigger(at(1, 0)))
        // Minute 0 never falls inside 8:30..8:40: no slot within 48 hours.
        assertNull(RouseSettings(windowStart = LocalTime.of(8, 30), windowEnd = LocalTime.of(8, 40)).nextTrigger(at(8, 0)))
    }

    @Test
    fun windowBoundsAreInclusive() {
        val settings = window(8, 22)
        assertTrue(settings.shouldSignalNow(at(22, 0).withSecond(45)))
        assertFalse(settings.shouldSignalNow(at(22, 1)))
        assertTrue(settings.shouldSignalNow(at(8, 0)))
        assertFalse(settings.shouldSignalNow(at(7, 59)))
        assertFalse(settings.copy(enabled = false).shouldSignalNow(at(12, 0)))
        assertTrue(inWindow(LocalTime.of(6, 0), LocalTime.of(22, 0), LocalTime.of(6, 0)))
        assertTrue(inWindow(LocalTime.of(23, 0), LocalTime.of(22, 0), LocalTime.of(6, 0)))
        assertFalse(inWindow(LocalTime.of(6, 1), LocalTime.of(22, 0), LocalTime.of(6, 0)))
    }

    @Test
    fun signalStopsAfterWhatIsLeftOfTheDuration() {
        assertEquals(3_000L, signalStopDelayMs(5, 2_000))
        assertEquals(0L, signalStopDelayMs(5, 7_000))
    }

    @Test
    fun nextTriggerLabelTellsTodayTomorrowDisabledAndNone() {
        assertEquals(NextTriggerLabel.Today(LocalTime.of(11, 0)), nextTriggerLabel(window(8, 22), at(10, 30)))
        assertEquals(NextTriggerLabel.Tomorrow(LocalTime.of(8, 0)), nextTriggerLabel(window(8, 22), at(22, 30)))
        assertEquals(NextTriggerLabel.Disabled, nextTriggerLabel(window(8, 22).copy(enabled = false), at(10, 30)))
        val noSlot = RouseSettings(windowStart = LocalTime.of(8, 30), windowEnd = LocalTime.of(8, 40))
        assertEquals(NextTriggerLabel.NoSlot, nextTriggerLabel(noSlot, at(10, 30)))
    }

    @Test
    fun eachMissingPermissionIsOneWarningInOrder() {
        assertEquals(
            listOf(PermissionWarning.Notifications, PermissionWarning.FullScreenIntent, PermissionWarning.BatteryOptimization),
            permissionWarnings(PermissionStatus(false, false, false)),
        )
        assertEquals(listOf(PermissionWarning.FullScreenIntent), permissionWarnings(PermissionStatus(true, false, true)))
        assertEquals(emptyList<PermissionWarning>(), permissionWarnings(PermissionStatus(true, true, true)))
    }

    @Test
    fun labelsSplitDurationsAndPickRussianPluralForms() {
        assertEquals(DurationLabel.Seconds(45), durationLabel(45))
        assertEquals(DurationLabel.Minutes(2), durationLabel(120))
        assertEquals(DurationLabel.MinutesSeconds(1, 30), durationLabel(90))
        assertEquals(IntervalLabel.EveryHour, intervalLabel(1))
        assertEquals(IntervalLabel.FewHours(4), intervalLabel(4))
        assertEquals(IntervalLabel.ManyHours(5), intervalLabel(5))
        assertEquals(12, minuteScrollIndex(15))
        assertEquals(0, minuteScrollIndex(2))
    }
}
