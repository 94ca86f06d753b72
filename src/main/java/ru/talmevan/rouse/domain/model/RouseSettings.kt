package ru.talmevan.rouse.domain.model

import java.time.LocalTime

const val MIN_SIGNAL_DURATION_SECONDS = 1
const val MAX_SIGNAL_DURATION_SECONDS = 120
const val MIN_INTERVAL_HOURS = 1
const val MAX_INTERVAL_HOURS = 12

/**
 * Настройки сигналов.
 *
 * Окно активности задаётся [windowStart] и [windowEnd], границы включительные и не должны
 * совпадать; окно может переходить через полночь. [minuteOfHour] задаёт минуту часа
 * для каждого сигнала (0..59).
 */
data class RouseSettings(
    val enabled: Boolean = true,
    val minuteOfHour: Int = 0,
    val windowStart: LocalTime = LocalTime.of(8, 0),
    val windowEnd: LocalTime = LocalTime.of(22, 0),
    val soundEnabled: Boolean = true,
    val ringtoneUri: String? = null,
    val vibrationEnabled: Boolean = true,
    /** Интервал 1..12 ч. */
    val intervalHours: Int = 1,
    /** Длительность сигнала 1..120 с. */
    val signalDurationSeconds: Int = 120,
    /** Подсказка об автозапуске скрыта. */
    val autostartHintDismissed: Boolean = false,
) {
    /**
     * Invalid settings throw IllegalArgumentException on construction.
     */
    init {
        require(minuteOfHour in 0..59) {
            "Минута часа должна быть в диапазоне 0..59, получено: $minuteOfHour"
        }
        // With equal bounds, inWindow would match only that single minute, not the whole day.
        require(windowStart != windowEnd) {
            "Границы окна активности не должны совпадать: windowStart == windowEnd == $windowStart"
        }
        // nextTrigger takes hours modulo this value, so it must never be zero.
        require(intervalHours in MIN_INTERVAL_HOURS..MAX_INTERVAL_HOURS) {
            "Интервал срабатывания должен быть в диапазоне $MIN_INTERVAL_HOURS..$MAX_INTERVAL_HOURS часов, получено: $intervalHours"
        }
        require(signalDurationSeconds in MIN_SIGNAL_DURATION_SECONDS..MAX_SIGNAL_DURATION_SECONDS) {
            "Продолжительность сигнала должна быть в диапазоне $MIN_SIGNAL_DURATION_SECONDS..$MAX_SIGNAL_DURATION_SECONDS секунд, получено: $signalDurationSeconds"
        }
    }
}
