package ru.talmevan.rouse.presentation.screen.main

import java.time.LocalTime

/**
 * Снимок для главного экрана.
 *
 * Содержит только то, что нужно отрисовать на [MainScreen].
 */
data class MainUiState(
    /** Включены ли уведомления. */
    val enabled: Boolean,
    /** Минута часа из настроек. */
    val minuteOfHour: Int,
    /** Начало дневного окна. */
    val windowStart: LocalTime,
    /** Конец дневного окна. */
    val windowEnd: LocalTime,
    /** Момент ближайшего срабатывания в человекочитаемом виде. */
    val nextTrigger: NextTriggerLabel,
    /** Скрыта ли уже подсказка про автозапуск. */
    val autostartHintDismissed: Boolean,
)
