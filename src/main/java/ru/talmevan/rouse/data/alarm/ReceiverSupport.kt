package ru.talmevan.rouse.data.alarm

import android.content.BroadcastReceiver
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Общий helper для broadcast receivers.
 *
 * - [goAsync] продлевает жизнь receiver'а до [PendingResult.finish];
 * - корутина запускается в самостоятельном [CoroutineScope] на [Dispatchers.Default];
 * - исключение из [block] логируется через `Log.e(tag, msg, throwable)`, `finish()` вызывается в любом случае.
 */
internal fun BroadcastReceiver.runAsync(tag: String, block: suspend () -> Unit) {
    // Call this while onReceive is still running; the returned result keeps the broadcast alive
    // after onReceive returns.
    val pendingResult: BroadcastReceiver.PendingResult = goAsync()
    CoroutineScope(Dispatchers.Default).launch {
        try {
            block()
        } catch (e: Exception) {
            Log.e(tag, "Асинхронная обработка broadcast не удалась", e)
        } finally {
            // Runs on success and on a caught failure alike, so the broadcast is released.
            pendingResult.finish()
        }
    }
}
