package ru.talmevan.rouse.presentation.screen.main

import java.time.LocalTime
import java.time.ZonedDateTime

import ru.talmevan.rouse.domain.alarm.nextTrigger
import ru.talmevan.rouse.domain.model.RouseSettings

/**
 * Ближайшее срабатывание в том виде, который показывает главный экран.
 */
sealed interface NextTriggerLabel {
    /** Напоминания выключены. */
    data object Disabled : NextTriggerLabel

    /** Подходящего момента для срабатывания не найдено. */
    data object NoSlot : NextTriggerLabel

    /** Ближайшее срабатывание состоится сегодня в [time]. */
    data class Today(
        val time: LocalTime,
    ) : NextTriggerLabel

    /** Ближайшее срабатывание состоится не сегодня, в [time]. */
    data class Tomorrow(
        val time: LocalTime,
    ) : NextTriggerLabel
}

/**
 * Переводит настройки и текущий момент в описание ближайшего
 * срабатывания для [MainScreen].
 *
 * Само срабатывание считает [nextTrigger]. Если его нет —
 * возвращается [NextTriggerLabel.NoSlot].
 */
fun nextTriggerLabel(
    settings: RouseSettings,
    now: ZonedDateTime,
): NextTriggerLabel {
    // This check comes first, so disabled settings always give Disabled and never NoSlot, whatever
    // nextTrigger would return.
    if (!settings.enabled) return NextTriggerLabel.Disabled
    val next = settings.nextTrigger(now) ?: return NextTriggerLabel.NoSlot
    val today = now.toLocalDate()
    val time = next.toLocalTime()
    // Any later date, not just the next day, gives Tomorrow. For example, at 23:50 a trigger at
    // 00:10 the following day gives Tomorrow(00:10).
    return if (next.toLocalDate() == today) {
        NextTriggerLabel.Today(time)
    } else {
        NextTriggerLabel.Tomorrow(time)
    }
}
