/*
 * Splits a total second count into whole minutes and leftover seconds, then picks the label shape
 * that leaves out whichever part is zero.
 */
package ru.talmevan.rouse.presentation.screen.settings

/**
 * Метка продолжительности сигнала, разбитая на минуты и секунды.
 */
sealed interface DurationLabel {
    data class Seconds(val seconds: Int) : DurationLabel
    data class Minutes(val minutes: Int) : DurationLabel
    data class MinutesSeconds(val minutes: Int, val seconds: Int) : DurationLabel
}

fun durationLabel(totalSeconds: Int): DurationLabel {
    val minutes = totalSeconds / 60
    val seconds = totalSeconds % 60

    // Zero minutes is checked first, so 0 gives Seconds(0), 90 gives MinutesSeconds(1, 30) and 120
    // gives Minutes(2).
    return when {
        minutes == 0 -> DurationLabel.Seconds(seconds)
        seconds == 0 -> DurationLabel.Minutes(minutes)
        else -> DurationLabel.MinutesSeconds(minutes, seconds)
    }
}
