package ru.talmevan.rouse.presentation.screen.main

import android.util.Log

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.time.ZonedDateTime

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope

import ru.talmevan.rouse.data.alarm.AlarmScheduler
import ru.talmevan.rouse.data.local.prefs.SettingsRepository

private const val TAG = "MainViewModel"

/** Как часто пересчитывается состояние экрана. */
private const val REFRESH_INTERVAL_MS = 30_000L

/**
 * Состояние главного экрана.
 *
 * Читает настройки из [SettingsRepository] и при каждом их изменении, а также
 * периодически, публикует готовое состояние экрана вместе с описанием
 * ближайшего срабатывания ([nextTriggerLabel]).
 *
 * [setEnabled] и [dismissAutostartHint] выполняются на [applicationScope],
 * чтобы операция завершилась и после уничтожения этой ViewModel.
 */
class MainViewModel(
    private val settingsRepository: SettingsRepository,
    private val alarmScheduler: AlarmScheduler,
    private val applicationScope: CoroutineScope,
    /**
     * Источник текущего момента для [nextTriggerLabel].
     * Тест может подставить зафиксированное значение.
     */
    private val clock: () -> ZonedDateTime = { ZonedDateTime.now() },
) : ViewModel() {
    private val ticker: Flow<Unit> =
        flow {
            // This loop runs only while uiState has subscribers. The delay is cancelled when
            // WhileSubscribed stops the upstream.
            while (true) {
                // Emits before the first delay, so combine can publish as soon as settings arrive
                // instead of waiting 30 s for the ticker.
                emit(Unit)
                // Периодический пересчёт, чтобы метка «сегодня/завтра» не
                // устаревала, пока экран открыт.
                delay(REFRESH_INTERVAL_MS)
            }
        }

    /**
     * Состояние экрана; `null`, пока настройки ещё не прочитаны.
     */
    val uiState: StateFlow<MainUiState?> =
        combine(settingsRepository.settings, ticker) { settings, _ ->
            MainUiState(
                enabled = settings.enabled,
                minuteOfHour = settings.minuteOfHour,
                windowStart = settings.windowStart,
                windowEnd = settings.windowEnd,
                nextTrigger = nextTriggerLabel(settings, clock()),
                autostartHintDismissed = settings.autostartHintDismissed,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(STOP_TIMEOUT_MS), null)

    /**
     * Включает или выключает напоминания и перепланирует ближайшее
     * срабатывание через [AlarmScheduler.rescheduleNext].
     */
    fun setEnabled(enabled: Boolean) {
        applicationScope.launch {
            try {
                settingsRepository.update { it.copy(enabled = enabled) }
                // Runs only after update returns. If update throws, rescheduling is skipped and
                // the failure is only logged.
                alarmScheduler.rescheduleNext()
            } catch (e: Exception) {
                Log.e(TAG, "Не удалось переключить напоминания", e)
            }
        }
    }

    /**
     * Запоминает, что пользователь прочитал подсказку про автозапуск,
     * чтобы больше не показывать блок на главном экране.
     */
    fun dismissAutostartHint() {
        // Only the hint flag changes here; nothing is rescheduled.
        applicationScope.launch {
            try {
                settingsRepository.update { it.copy(autostartHintDismissed = true) }
            } catch (e: Exception) {
                Log.e(TAG, "Не удалось скрыть подсказку автозапуска", e)
            }
        }
    }

    // If someone resubscribes within 5 s, the running settings collection and ticker are kept
    // instead of being restarted.
    private companion object {
        /**
         * Сколько держать подписку после ухода последнего подписчика.
         */
        const val STOP_TIMEOUT_MS = 5_000L
    }
}
