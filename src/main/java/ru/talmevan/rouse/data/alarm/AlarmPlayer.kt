/*
 * Plays an alarm for the given settings: a looping sound and a vibration that repeats as a wave,
 * then stops and frees both. start checks the sound and vibration flags on their own, so either
 * one can fail or be turned off without stopping the other. The volatile released flag, set by
 * release, makes later start calls do nothing. start also checks the flag again at its end, so a
 * release that arrives while start is running still frees the player and the vibrator. Failures
 * are logged and the matching field is left null; no exception is thrown to the caller.
 */
package ru.talmevan.rouse.data.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log

import androidx.core.net.toUri

import ru.talmevan.rouse.domain.model.RouseSettings

private const val TAG = "AlarmPlayer"

/** Паттерн вибро-волны в миллисекундах: задержка, вибрация, пауза. */
private val VIBRATION_PATTERN = longArrayOf(0, 700, 500)

/** Индекс, с которого повторяется паттерн вибро-волны; -1 означает «не повторять». */
private const val VIBRATION_REPEAT_FROM = 0

/**
 * Воспроизводит сигнал: звук тревоги и повторяющуюся волной вибрацию.
 * Всегда освобождается через [release].
 */
class AlarmPlayer(private val context: Context) {

    /**
     * Assigned before the player is set up, so that the catch block in startSound can release a
     * player that failed partway through setup.
     */
    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /** После [release] новые запуски игнорируются. */
    @Volatile
    private var released = false

    /** Включает звук и/или вибрацию в соответствии с [settings]. */
    fun start(settings: RouseSettings) {
        if (released) return
        if (settings.soundEnabled) startSound(settings.ringtoneUri)
        if (settings.vibrationEnabled) startVibration()
        // Отмена могла прийти, пока мы запускали звук: если так — гасим сразу.
        if (released) doRelease()
    }

    fun release() {
        released = true
        doRelease()
    }

    /**
     * MediaPlayer.stop throws IllegalStateException in states where it is not allowed, so it gets
     * its own guard. release and cancel still run after it. Setting both fields to null makes
     * repeated calls harmless.
     */
    private fun doRelease() {
        try {
            player?.stop()
        } catch (e: IllegalStateException) {
            Log.w(TAG, "Плеер уже остановлен", e)
        }
        player?.release()
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    private fun startSound(ringtoneUri: String?) {
        val uri = resolveSoundUri(ringtoneUri)
        if (uri == null) {
            // Звука нет: сервис не валим, вибрация включается отдельно из start().
            Log.e(TAG, "Нет доступного рингтона — сигнал будет беззвучным")
            return
        }
        try {
            // The new player goes into the field first, so if prepare or start throws, the catch
            // block below releases this same instance.
            MediaPlayer().also { player = it }.apply {
                setAudioAttributes(alarmAudioAttributes())
                setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK)
                setDataSource(context, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.e(TAG, "Звук не запустился: $uri", e)
            player?.release()
            player = null
        }
    }

    private fun resolveSoundUri(ringtoneUri: String?): Uri? {
        // The chosen ringtone is replaced by the system alarm sound when its URI is missing or
        // cannot be opened. If that fallback is null too, startSound logs the error and the alarm
        // stays silent.
        val fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val uri = ringtoneUri?.toUri() ?: return fallback
        return try {
            // Проверяем, что выбранный рингтон можно открыть.
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.close()
            uri
        } catch (e: Exception) {
            // Выбранный рингтон недоступен — берём системный звук тревоги.
            Log.w(TAG, "Рингтон недоступен, беру системный: $uri", e)
            fallback
        }
    }

    private fun startVibration() {
        try {
            val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Vibrator::class.java)
            }
            if (vibrator == null) {
                Log.w(TAG, "Вибратор недоступен")
                return
            }
            this.vibrator = vibrator
            // With the pattern 0, 700, 500 and repeat index 0, the vibration starts at once, runs
            // for 700 ms, pauses for 500 ms, and repeats every 1200 ms until cancel is called.
            val effect = VibrationEffect.createWaveform(VIBRATION_PATTERN, VIBRATION_REPEAT_FROM)
            // From API 33 the vibration is tagged with VibrationAttributes using the alarm usage.
            // Older versions use the overload that takes alarm AudioAttributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(effect, alarmAudioAttributes())
            }
        } catch (e: Exception) {
            Log.e(TAG, "Вибрация не запустилась", e)
            // Clears the field so that no vibrator is kept after a failed start.
            vibrator = null
        }
    }

    private fun alarmAudioAttributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
}
