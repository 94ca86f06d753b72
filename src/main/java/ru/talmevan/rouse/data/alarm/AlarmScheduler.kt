/*
 * Schedules a single alarm: under a mutex it reads the settings once, then either cancels the sink
 * or schedules it at the next trigger computed from the injected clock. Reads are bounded by a
 * timeout and a retry, so a stalled settings source cannot hold the lock forever.
 */
package ru.talmevan.rouse.data.alarm

import android.util.Log
import java.time.ZonedDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.talmevan.rouse.domain.alarm.AlarmSink
import ru.talmevan.rouse.domain.alarm.nextTrigger
import ru.talmevan.rouse.domain.model.RouseSettings

private const val TAG: String = "AlarmScheduler"

/**
 * With two attempts and a delay after each failed one, a fully failing read gives up after 2 ×
 * (3000 + 200) = 6400 ms.
 */
private const val SETTINGS_READ_TIMEOUT_MS: Long = 3_000L

private const val SETTINGS_READ_ATTEMPTS: Int = 2

private const val SETTINGS_RETRY_DELAY_MS: Long = 200L

class AlarmScheduler(
    private val settingsFlow: Flow<RouseSettings>,
    private val sink: AlarmSink,
    private val clock: () -> ZonedDateTime
) {
    /**
     * Holds the lock across the read and the sink call, so overlapping reschedules run one after
     * another.
     */
    private val mutex = Mutex()

    suspend fun rescheduleNext() {
        mutex.withLock {
            val settings = readSettings()
            // A failed read leaves the sink untouched, so any alarm set earlier stays as it was.
            if (settings == null) {
                Log.e(TAG, "Настройки не прочитались — перезвод пропущен, будильник не взведён")
                return
            }
            if (!settings.enabled) {
                Log.i(TAG, "Будильник выключен — отменяю")
                sink.cancel()
                return
            }
            val next = settings.nextTrigger(clock())
            if (next == null) {
                Log.w(TAG, "Настройки не дают ни одного слота — будильник не взведён")
                // Cancels so an alarm set earlier cannot fire when no slot remains.
                sink.cancel()
                return
            }
            Log.i(TAG, "Следующий будильник: $next")
            sink.schedule(next.toInstant().toEpochMilli())
        }
    }

    // Reads the first settings value, retrying a few times with a timeout; null if every attempt timed out.
    private suspend fun readSettings(): RouseSettings? {
        repeat(SETTINGS_READ_ATTEMPTS) { attempt ->
            val settings = withTimeoutOrNull(SETTINGS_READ_TIMEOUT_MS) { settingsFlow.first() }
            if (settings != null) return settings
            // The attempt index counts from zero, so the log shows 1 and 2.
            Log.w(TAG, "Чтение настроек не уложилось в $SETTINGS_READ_TIMEOUT_MS мс, попытка ${attempt + 1}")
            delay(SETTINGS_RETRY_DELAY_MS)
        }
        return null
    }
}
