package ru.talmevan.rouse

import android.app.Notification
import android.content.Intent
import android.media.RingtoneManager
import android.os.VibratorManager
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.talmevan.rouse.data.alarm.AlarmScheduler
import ru.talmevan.rouse.data.alarm.AlarmService
import ru.talmevan.rouse.domain.alarm.AlarmSink
import ru.talmevan.rouse.domain.model.RouseSettings

/** The alarm fires, the service sounds it, system events re-arm it; and AlarmScheduler's branches. */
@RunWith(RobolectricTestRunner::class)
class AlarmTest {

    /** Sets the window [fromHours]..[toHours] around now, so the alarm falls inside it or not. */
    private fun windowAroundNow(fromHours: Long, toHours: Long, transform: (RouseSettings) -> RouseSettings = { it }) {
        val now = LocalTime.now().truncatedTo(ChronoUnit.MINUTES)
        saveSettings { transform(it.copy(windowStart = now.plusHours(fromHours), windowEnd = now.plusHours(toHours))) }
    }

    /** Fires the armed alarm's own PendingIntent, with the alarm taken out, so its re-arm shows. */
    private fun fireAlarm() {
        awaitColdStart()
        val operation = alarms.peekNextScheduledAlarm()!!.operation!!
        cancelArmedAlarms()
        operation.send()
    }

    private fun receiverLogged(text: String) = ShadowLog.getLogsForTag("AlarmReceiver").any { text in it.msg }

    @Test
    fun alarmInsideTheWindowReArmsThenStartsTheService() {
        windowAroundNow(-1, 2)
        fireAlarm()
        eventually { shadowOf(app).peekNextStartedService() != null }
        assertEquals(AlarmService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(slotAfterNow(storedSettings()), nextAlarmAt())
    }

    @Test
    fun alarmOutsideTheWindowOrSwitchedOffStartsNothing() {
        windowAroundNow(2, 3)
        fireAlarm()
        eventually { receiverLogged("вне активного окна") }
        assertEquals(slotAfterNow(storedSettings()), nextAlarmAt())
        assertNull(shadowOf(app).peekNextStartedService())

        ShadowLog.clear()
        windowAroundNow(-1, 2) { it.copy(enabled = false) }
        fireAlarm()
        eventually { receiverLogged("вне активного окна") }
        assertNull(nextAlarmAt())
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun serviceShowsItsNotificationPlaysAndStopsItselfAfterTheDuration() {
        // The chosen ringtone can't be opened: the system alarm sound plays instead.
        saveSettings { it.copy(signalDurationSeconds = 5, ringtoneUri = "file:///missing.ogg") }
        val alarmSound = DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(alarmSound, ShadowMediaPlayer.MediaInfo(1_000, 0))
        var media: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, shadow -> media = shadow }
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)

        val controller = Robolectric.buildService(AlarmService::class.java).create().startCommand(0, 1)
        val service = shadowOf(controller.get())
        val notification = service.lastForegroundNotification
        assertEquals("Сигнал", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Пора: сигнал звучит", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_ALARM, notification.category)
        assertNotNull(notification.fullScreenIntent)
        // The player starts off the main thread: sound first, then vibration.
        eventually { media?.state == ShadowMediaPlayer.State.STARTED && vibrator.isVibrating }
        assertEquals(alarmSound, media!!.dataSource)

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertFalse(service.isStoppedBySelf)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(service.isStoppedBySelf)
        controller.destroy()
        assertEquals(ShadowMediaPlayer.State.END, media!!.state)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun dismissActionStopsTheServiceAtOnce() {
        val controller = Robolectric.buildService(AlarmService::class.java).create().startCommand(0, 1)
        val dismiss = controller.get().let { shadowOf(it).lastForegroundNotification.actions.single() }
        assertEquals("Выключить", dismiss.title)
        controller.withIntent(shadowOf(dismiss.actionIntent).savedIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun eachSystemEventReArmsTheNextAlarm() {
        awaitColdStart()
        for (action in listOf(
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_LOCKED_BOOT_COMPLETED, Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_MY_PACKAGE_REPLACED,
        )) {
            cancelArmedAlarms()
            app.sendBroadcast(Intent(action))
            eventually { nextAlarmAt() != null }
            assertEquals(action, slotAfterNow(RouseSettings()), nextAlarmAt())
        }
    }

    private class RecordingSink : AlarmSink {
        val calls = mutableListOf<String>()
        override fun schedule(triggerAtMillis: Long) { calls += "schedule $triggerAtMillis" }
        override fun cancel() { calls += "cancel" }
    }

    @Test
    fun schedulerCancelsWhenOffOrWithoutASlotAndLeavesTheAlarmWhenSettingsNeverArrive() = runTest {
        val now = ZonedDateTime.now()
        val cases = listOf(
            flowOf(RouseSettings(enabled = false)) to listOf("cancel"),
            // Minute 0 never falls inside 8:30..8:40.
            flowOf(RouseSettings(windowStart = LocalTime.of(8, 30), windowEnd = LocalTime.of(8, 40))) to listOf("cancel"),
            MutableSharedFlow<RouseSettings>() to emptyList(),
        )
        for ((flow, expected) in cases) {
            val sink = RecordingSink()
            AlarmScheduler(flow, sink) { now }.rescheduleNext()
            assertEquals(expected, sink.calls)
        }
    }
}
