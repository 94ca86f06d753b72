package ru.talmevan.rouse.presentation.screen.main

import java.time.LocalTime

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
