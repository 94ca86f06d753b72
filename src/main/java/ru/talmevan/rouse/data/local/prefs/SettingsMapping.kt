package ru.talmevan.rouse.data.local.prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import java.time.LocalTime
import ru.talmevan.rouse.domain.model.MAX_INTERVAL_HOURS
import ru.talmevan.rouse.domain.model.MAX_SIGNAL_DURATION_SECONDS
import ru.talmevan.rouse.domain.model.MIN_INTERVAL_HOURS
import ru.talmevan.rouse.domain.model.MIN_SIGNAL_DURATION_SECONDS
import ru.talmevan.rouse.domain.model.RouseSettings

/** Дефолты из доменной модели. */
private val DEFAULTS = RouseSettings()

private const val MINUTES_PER_DAY = 1440

/**
 * Читает настройки через [toRouseSettings]; при `ClassCastException` или `IllegalArgumentException`
 * возвращает настройки по умолчанию.
 */
internal fun Preferences.toRouseSettingsOrDefault(): RouseSettings =
    try {
        toRouseSettings()
    } catch (e: ClassCastException) {
        // A value stored under the wrong type discards the whole record, so every field gets its
        // default, not just the broken one.
        RouseSettings()
    } catch (e: IllegalArgumentException) {
        RouseSettings()
    }

/**
 * Читает настройки, каждое поле независимо: отсутствующее значение подменяется своим дефолтом,
 * числовые значения приводятся clamp'ом в допустимый диапазон. Совпадающие концы окна
 * (start == end) сводятся обратно к дефолтам окна. Исключения не перехватываются.
 */
internal fun Preferences.toRouseSettings(): RouseSettings {
    val rawStart = readTime(SettingsKeys.WINDOW_START, DEFAULTS.windowStart)
    val rawEnd = readTime(SettingsKeys.WINDOW_END, DEFAULTS.windowEnd)
    // Both ends revert together. Resetting only one could leave the ends equal again, for example
    // a stored start that already equals the default end.
    val degenerateWindow = rawStart == rawEnd
    return RouseSettings(
        enabled = this[SettingsKeys.ENABLED] ?: DEFAULTS.enabled,
        minuteOfHour = (this[SettingsKeys.MINUTE_OF_HOUR] ?: DEFAULTS.minuteOfHour).coerceIn(0, 59),
        windowStart = if (degenerateWindow) DEFAULTS.windowStart else rawStart,
        windowEnd = if (degenerateWindow) DEFAULTS.windowEnd else rawEnd,
        soundEnabled = this[SettingsKeys.SOUND_ENABLED] ?: DEFAULTS.soundEnabled,
        // Пустая строка трактуется так же, как null: «звук по умолчанию».
        ringtoneUri = this[SettingsKeys.RINGTONE_URI].takeUnless(String?::isNullOrBlank),
        vibrationEnabled = this[SettingsKeys.VIBRATION_ENABLED] ?: DEFAULTS.vibrationEnabled,
        intervalHours = (this[SettingsKeys.INTERVAL_HOURS] ?: DEFAULTS.intervalHours)
            .coerceIn(MIN_INTERVAL_HOURS, MAX_INTERVAL_HOURS),
        signalDurationSeconds = (this[SettingsKeys.SIGNAL_DURATION_SECONDS] ?: DEFAULTS.signalDurationSeconds)
            .coerceIn(MIN_SIGNAL_DURATION_SECONDS, MAX_SIGNAL_DURATION_SECONDS),
        autostartHintDismissed = this[SettingsKeys.AUTOSTART_HINT_DISMISSED] ?: DEFAULTS.autostartHintDismissed,
    )
}

/**
 * Пишет все поля [settings]. [RouseSettings.ringtoneUri] при null/пустом значении удаляет ключ,
 * а не пишется как пустая строка.
 */
internal fun MutablePreferences.writeRouseSettings(settings: RouseSettings) {
    // Every key is overwritten, so callers must pass complete settings, not a partial change.
    this[SettingsKeys.ENABLED] = settings.enabled
    this[SettingsKeys.MINUTE_OF_HOUR] = settings.minuteOfHour
    // 08:30 is written as 510. Seconds are dropped, so 08:30:45 reads back as 08:30.
    this[SettingsKeys.WINDOW_START] = settings.windowStart.toMinuteOfDay()
    this[SettingsKeys.WINDOW_END] = settings.windowEnd.toMinuteOfDay()
    this[SettingsKeys.SOUND_ENABLED] = settings.soundEnabled
    this[SettingsKeys.VIBRATION_ENABLED] = settings.vibrationEnabled
    this[SettingsKeys.INTERVAL_HOURS] = settings.intervalHours
    this[SettingsKeys.SIGNAL_DURATION_SECONDS] = settings.signalDurationSeconds
    this[SettingsKeys.AUTOSTART_HINT_DISMISSED] = settings.autostartHintDismissed
    val ringtoneUri = settings.ringtoneUri
    // Removing the key keeps the missing value meaning the default sound when it is read back.
    if (ringtoneUri.isNullOrBlank()) remove(SettingsKeys.RINGTONE_URI) else this[SettingsKeys.RINGTONE_URI] = ringtoneUri
}

/**
 * Читает [LocalTime] из поля preferences. Если поля нет или значение вне `[0, 1440)` — [defaultValue].
 */
private fun Preferences.readTime(key: Preferences.Key<Int>, defaultValue: LocalTime): LocalTime {
    val raw = this[key] ?: return defaultValue
    return minuteOfDayToTimeOrNull(raw) ?: defaultValue
}

/** `null`, если минута вне `[0, 1440)`. */
private fun minuteOfDayToTimeOrNull(minuteOfDay: Int): LocalTime? =
    if (minuteOfDay !in 0 until MINUTES_PER_DAY) null else LocalTime.of(minuteOfDay / 60, minuteOfDay % 60)

/** Время как минуты от полуночи. */
private fun LocalTime.toMinuteOfDay(): Int = hour * 60 + minute
