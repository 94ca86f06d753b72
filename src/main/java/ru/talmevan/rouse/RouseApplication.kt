package ru.talmevan.rouse

import android.app.Application
import android.util.Log

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import ru.talmevan.rouse.di.AppContainer

private const val TAG = "RouseApplication"

/**
 * Класс приложения — создаёт единственный экземпляр [AppContainer] и перевзводит
 * следующий сигнал при каждом запуске процесса.
 */
class RouseApplication : Application() {

    /**
     * Built on first access and then shared, so onCreate and the alarm receiver use the same
     * container.
     */
    val container: AppContainer by lazy { AppContainer(this) }

    /** Область приложения; сбой одной задачи не отменяет остальные. */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        // При холодном старте только перевзводим следующий сигнал.
        appScope.launch {
            // Caught here because under SupervisorJob an uncaught failure still goes to the
            // default handler and would crash the process.
            try {
                container.alarmScheduler.rescheduleNext()
            } catch (e: Exception) {
                Log.e(TAG, "Перевзвод при холодном старте не удался", e)
            }
        }
    }
}
