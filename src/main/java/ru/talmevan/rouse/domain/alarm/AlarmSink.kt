package ru.talmevan.rouse.domain.alarm

/** Граница системы сигналов. */
interface AlarmSink {
    fun schedule(triggerAtMillis: Long)
    fun cancel()
}
