package ru.talmevan.rouse.data.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import ru.talmevan.rouse.RouseApplication

private const val TAG = "RescheduleReceiver"

/**
 * Приёмник системных событий, после которых нужно заново взвести следующий сигнал.
 *
 * Логика не знает про сами типы событий: всё поведение «перевзвести следующий сигнал» инкапсулирует
 * [AlarmScheduler.rescheduleNext].
 */
class RescheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(TAG, "Событие ${intent.action} — перевзвожу будильник")
        // The cast fails unless the application object is a RouseApplication. The scheduler is
        // looked up before the asynchronous work starts.
        val scheduler = (context.applicationContext as RouseApplication).container.alarmScheduler

        runAsync(TAG) { scheduler.rescheduleNext() }
    }
}
