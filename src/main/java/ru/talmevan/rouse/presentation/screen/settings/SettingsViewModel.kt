/*
 * Backs the settings screen by exposing stored settings as a StateFlow that stays null until the
 * repository first emits, along with two error flags the UI raises and clears. Every setter
 * launches in applicationScope, writes through the repository first and calls rescheduleNext only
 * if that write did not throw. Window bounds go through applyWindow, which can reject a value and
 * raise windowError instead of rescheduling.
 */
package ru.talmevan.rouse.presentation.screen.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import ru.talmevan.rouse.data.alarm.AlarmScheduler
import ru.talmevan.rouse.data.local.prefs.SettingsRepository
import ru.talmevan.rouse.domain.model.RouseSettings

private const val TAG = "SettingsViewModel"

/**
 * Состояние и действия экрана настроек. Изменения применяются немедленно:
 * каждое записывается в настройки и пересчитывает ближайший сигнал.
 */
class SettingsViewModel(
    private val settingsRepository: SettingsRepository,
    private val alarmScheduler: AlarmScheduler,
    private val applicationScope: CoroutineScope,
) : ViewModel() {

    /**
     * The upstream stays subscribed for STOP_TIMEOUT_MS (5 seconds) after the last collector
     * leaves; null here means no settings have been loaded yet.
     */
    val settings: StateFlow<RouseSettings?> = settingsRepository.settings
        .stateIn(
            scope = viewModelScope,
            started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS),
            initialValue = null,
        )

    /**
     * Set to true only when a window bound is rejected, and reset only by clearWindowError; a
     * later successful change leaves it as it is.
     */
    private val _windowError = MutableStateFlow(false)
    val windowError: StateFlow<Boolean> = _windowError.asStateFlow()

    /**
     * Raised by reportRingtoneUnavailable and lowered by clearRingtoneUnavailable; no setter in
     * this class touches it.
     */
    private val _ringtoneUnavailable = MutableStateFlow(false)
    val ringtoneUnavailable: StateFlow<Boolean> = _ringtoneUnavailable.asStateFlow()

    fun clearWindowError() {
        _windowError.value = false
    }

    /** Отмечает, что рингтон недоступен. */
    fun reportRingtoneUnavailable() {
        _ringtoneUnavailable.value = true
    }

    fun clearRingtoneUnavailable() {
        _ringtoneUnavailable.value = false
    }

    /**
     * Each setter changes one field and stores the value as passed; nothing in this class checks
     * its range.
     */
    fun setMinute(minute: Int) = updateAndReschedule { it.copy(minuteOfHour = minute) }

    fun setSignalDuration(seconds: Int) = updateAndReschedule { it.copy(signalDurationSeconds = seconds) }

    fun setInterval(hours: Int) = updateAndReschedule { it.copy(intervalHours = hours) }

    fun setSoundEnabled(enabled: Boolean) = updateAndReschedule { it.copy(soundEnabled = enabled) }

    fun setVibrationEnabled(enabled: Boolean) =
        updateAndReschedule { it.copy(vibrationEnabled = enabled) }

    /** [uri] — идентификатор рингтона, может быть null. */
    fun setRingtone(uri: String?) =
        updateAndReschedule { it.copy(ringtoneUri = uri) }

    /**
     * Новая граница проверяется внутри обновления — по прочитанным в нём же
     * настройкам. Граница, совпадающая со второй, отвергается: значение не
     * сохраняется, ближайший сигнал не перепланируется, выставляется [windowError].
     */
    fun setWindowStart(time: LocalTime) = applyWindow(time) { current, value ->
        if (value == current.windowEnd) null else current.copy(windowStart = value)
    }

    /**
     * Mirrors setWindowStart: with windowStart at 22:00, setWindowEnd(22:00:45) is truncated to
     * 22:00, matches the start and is rejected.
     */
    fun setWindowEnd(time: LocalTime) = applyWindow(time) { current, value ->
        if (value == current.windowStart) null else current.copy(windowEnd = value)
    }

    /**
     * Время усекается до минут; [transform] возвращает null, если граница отвергнута.
     */
    private fun applyWindow(
        time: LocalTime,
        transform: (current: RouseSettings, value: LocalTime) -> RouseSettings?,
    ) {
        // Truncation happens before the comparison, so two times that differ only in seconds count
        // as equal bounds.
        val value = time.truncatedTo(ChronoUnit.MINUTES)
        applicationScope.launch {
            var rejected = false
            try {
                // The transform runs against the settings that update reads; on rejection it
                // returns current unchanged and sets the captured rejected variable, which is read
                // only after update returns.
                settingsRepository.update { current ->
                    transform(current, value) ?: run {
                        rejected = true
                        current
                    }
                }
            } catch (e: Exception) {
                // A failed write returns early, so neither windowError nor rescheduling happens.
                Log.e(TAG, "Не удалось изменить границу окна", e)
                return@launch
            }
            try {
                if (rejected) {
                    _windowError.value = true
                } else {
                    alarmScheduler.rescheduleNext()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Не удалось изменить границу окна", e)
            }
        }
    }

    /**
     * Настройка сохраняется и ближайший сигнал пересчитывается в
     * [applicationScope]. Ошибки записываются в журнал.
     */
    private fun updateAndReschedule(transform: (RouseSettings) -> RouseSettings) {
        // The work is launched in applicationScope rather than viewModelScope, so clearing this
        // view model does not cancel a pending write or reschedule.
        applicationScope.launch {
            try {
                settingsRepository.update(transform)
            } catch (e: Exception) {
                Log.e(TAG, "Не удалось применить настройку", e)
                // Returning here means rescheduleNext runs only after update has finished without
                // throwing.
                return@launch
            }
            try {
                alarmScheduler.rescheduleNext()
            } catch (e: Exception) {
                // Настройка сохранена, но ближайший сигнал не пересчитан.
                Log.e(TAG, "Не удалось применить настройку", e)
            }
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
