package ru.talmevan.rouse.data.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import ru.talmevan.rouse.domain.alarm.AlarmSink

private const val REQUEST_CODE = 1

/**
 * Реализация [AlarmSink] поверх системного [AlarmManager].
 *
 * Пробуждения ставятся через `setAlarmClock`, как штатный будильник.
 */
class SystemAlarmSink(private val context: Context) : AlarmSink {

    private val alarmManager: AlarmManager = context.getSystemService(AlarmManager::class.java)

    override fun schedule(triggerAtMillis: Long) {
        // Setting an alarm with an equal PendingIntent replaces the earlier one, so at most one
        // wake-up is pending at a time.
        alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent()), operationIntent())
    }

    override fun cancel() {
        alarmManager.cancel(operationIntent())
    }

    /**
     * PendingIntent на срабатывание — [AlarmReceiver]. Один и тот же Intent и request code в schedule и
     * cancel, чтобы [AlarmManager.cancel] попадал в тот же PendingIntent.
     */
    private fun operationIntent(): PendingIntent {
        val intent = Intent(context, AlarmReceiver::class.java)
            .setAction(ACTION_ALARM_FIRED)
        return PendingIntent.getBroadcast(
            context,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** Intent показа для значка «ближайшего будильника»: открывает приложение. */
    private fun showIntent(): PendingIntent? {
        // Without a launch activity the alarm is still set, just with no show intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return null
        return PendingIntent.getActivity(
            context,
            REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE,
        )
    }

    companion object {
        const val ACTION_ALARM_FIRED = "ru.talmevan.rouse.ALARM_FIRED"
    }
}
