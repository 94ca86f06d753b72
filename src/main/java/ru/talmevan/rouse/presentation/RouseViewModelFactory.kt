package ru.talmevan.rouse.presentation

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.CoroutineScope
import ru.talmevan.rouse.data.alarm.AlarmScheduler
import ru.talmevan.rouse.data.local.prefs.SettingsRepository
import ru.talmevan.rouse.presentation.screen.main.MainViewModel
import ru.talmevan.rouse.presentation.screen.settings.SettingsViewModel

/** Создаёт ViewModel экранов из зависимостей [ru.talmevan.rouse.di.AppContainer]. */
class RouseViewModelFactory(
    private val settingsRepository: SettingsRepository,
    private val alarmScheduler: AlarmScheduler,
    private val applicationScope: CoroutineScope,
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = when (modelClass) {
        MainViewModel::class.java -> MainViewModel(settingsRepository, alarmScheduler, applicationScope)
        SettingsViewModel::class.java -> SettingsViewModel(settingsRepository, alarmScheduler, applicationScope)
        else -> throw IllegalArgumentException("Неизвестная ViewModel: ${modelClass.name}")
    } as T
}
