package ru.talmevan.rouse.domain.alarm

/**
 * Остаток времени до автоостановки сигнала: длительность за вычетом уже прошедшего
 * времени, не меньше нуля.
 */
fun signalStopDelayMs(durationSeconds: Int, elapsedMs: Long): Long =
    (durationSeconds * 1000L - elapsedMs).coerceAtLeast(0L)
