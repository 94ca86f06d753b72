package ru.talmevan.rouse.domain.alarm

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import ru.talmevan.rouse.domain.model.RouseSettings

/** Горизонт поиска следующего срабатывания в часах (проверяется текущий час и ещё 48). */
private const val SEARCH_HORIZON_HOURS = 48

/**
 * Returns the first slot strictly after now, or null if none falls in the current hour or the next
 * 48. Slots sit at minuteOfHour and step by intervalHours from the window's opening.
 */
fun RouseSettings.nextTrigger(now: ZonedDateTime): ZonedDateTime? {
    val zone = now.zone
    val nowInstant = now.toInstant()
    // This may already be past; the isAfter check skips it.
    var candidate = LocalDateTime.of(now.toLocalDate(), LocalTime.of(now.hour, minuteOfHour))
    repeat(SEARCH_HORIZON_HOURS + 1) {
        val inWindow = inWindow(candidate.toLocalTime(), windowStart, windowEnd)
        if (inWindow) {
            val windowOpen = windowInstanceStart(candidate)
            // For example, window 22:00–06:00 with interval 3: candidate 04:00 opened at 22:00 the
            // day before, 6 hours earlier, so it fires.
            val hours = ChronoUnit.HOURS.between(windowOpen, candidate)
            if (hours >= 0 && hours % intervalHours == 0L) {
                val triggerAt = candidate.atZone(zone)
                if (triggerAt.toInstant().isAfter(nowInstant)) return triggerAt
            }
        }
        // Steps in local wall-clock hours. atZone moves a candidate inside a DST gap forward.
        candidate = candidate.plusHours(1)
    }
    return null
}

/** Старт экземпляра окна: для окна, переходящего через полночь, до его начала — вчерашний. */
private fun RouseSettings.windowInstanceStart(candidate: LocalDateTime): LocalDateTime {
    // The start hour is paired with minuteOfHour so hour differences to candidates stay whole.
    val sameDayOpen = LocalDateTime.of(candidate.toLocalDate(), LocalTime.of(windowStart.hour, minuteOfHour))
    val crossesMidnight = windowEnd < windowStart
    return if (crossesMidnight && candidate.toLocalTime() < windowStart) {
        sameDayOpen.minusDays(1)
    } else {
        sameDayOpen
    }
}

/**
 * Truncating to minutes lets 22:00:45 count for an inclusive end of 22:00.
 */
fun RouseSettings.shouldSignalNow(now: ZonedDateTime): Boolean =
    enabled && inWindow(now.toLocalTime().truncatedTo(ChronoUnit.MINUTES), windowStart, windowEnd)

/** Граница включительная с обеих сторон. Простое окно: start <= t <= end; иначе окно переходит через полночь. */
fun inWindow(t: LocalTime, start: LocalTime, end: LocalTime): Boolean =
    if (start <= end) t >= start && t <= end else t >= start || t <= end
