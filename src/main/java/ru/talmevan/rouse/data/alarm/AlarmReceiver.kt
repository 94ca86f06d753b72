package ru.talmevan.rouse.data.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import java.time.ZonedDateTime

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

import ru.talmevan.rouse.RouseApplication
import ru.talmevan.rouse.domain.alarm.shouldSignalNow

private const val TAG = "AlarmReceiver"

/** Потолок чтения настроек в приёмнике. */
private const val RECEIVER_SETTINGS_READ_TIMEOUT_MS = 3_000L

/**
 * Получает системный сигнал будильника, сразу перевзводит следующий и запускает
 * [AlarmService] — но только если сигнал должен звучать сейчас.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "Будильник сработал в ${ZonedDateTime.now()}")
        // Assumes the app's Application class is RouseApplication. Otherwise the cast throws.
        val container = (context.applicationContext as RouseApplication).container
        val scheduler = container.alarmScheduler

        runAsync(TAG) {
            // Сначала — перевзвод следующего, чтобы цепочка не рвалась.
            try {
                // Runs before the settings read and the service start, so a timeout or a failure
                // later still leaves the next alarm set.
                scheduler.rescheduleNext()
            } catch (e: Exception) {
                Log.e(TAG, "Перевзвод не удался", e)
            }

            try {
                // Чтение ограничено по времени: если не успело, сигнал пропускается.
                val settings = withTimeoutOrNull(RECEIVER_SETTINGS_READ_TIMEOUT_MS) {
                    container.settingsRepository.settings.first()
                } ?: run {
                    Log.e(TAG, "Настройки не прочитались вовремя — сигнал пропущен")
                    return@runAsync
                }
                // The time is read after the settings load, so the window check uses the current
                // moment.
                val active = settings.shouldSignalNow(ZonedDateTime.now())
                if (active) {
                    AlarmService.start(context)
                } else {
                    Log.w(TAG, "Сигнал вне активного окна или выключен — сервис не поднимаю")
                }
            } catch (e: IllegalStateException) {
                // Система может не разрешить запуск сервиса.
                Log.e(TAG, "Система не дала стартовать сервису сигнала", e)
            } catch (e: Exception) {
                Log.e(TAG, "Сигнал не воспроизведён", e)
            }
        }
    }
}
