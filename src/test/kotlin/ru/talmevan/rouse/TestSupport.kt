/*
 * Shared helpers for the Robolectric tests: they reach the application and its container, read and
 * write settings through the repository, inspect the shadow AlarmManager, launch and close
 * MainActivity and collect on-screen texts. Because the app works on other threads, the helpers
 * either block with runBlocking or poll with eventually while idling the main looper. The launched
 * list is state shared across tests: launchApp adds to it and closeApps empties it.
 */
package ru.talmevan.rouse

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.isRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import ru.talmevan.rouse.domain.alarm.nextTrigger
import ru.talmevan.rouse.domain.model.RouseSettings
import ru.talmevan.rouse.presentation.MainActivity

val app: RouseApplication get() = ApplicationProvider.getApplicationContext()

/**
 * Robolectric's shadow records every alarm set, which the helpers below read.
 */
val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

/** Takes every armed alarm out of AlarmManager, so that a later re-arm shows. */
fun cancelArmedAlarms() =
    alarms.scheduledAlarms.forEach { app.getSystemService(AlarmManager::class.java).cancel(it.operation!!) }

/** When the AlarmManager alarm is set for, or null. */
fun nextAlarmAt(): Long? = alarms.peekNextScheduledAlarm()?.triggerAtTime

/** The slot that [settings] give after now, in epoch milliseconds. */
fun slotAfterNow(settings: RouseSettings): Long = settings.nextTrigger(ZonedDateTime.now())!!.toInstant().toEpochMilli()

/**
 * The first value of the settings flow, the currently stored record.
 */
fun storedSettings(): RouseSettings = runBlocking { app.container.settingsRepository.settings.first() }

fun saveSettings(transform: (RouseSettings) -> RouseSettings) = runBlocking { app.container.settingsRepository.update(transform) }

/** Waits for the alarm that RouseApplication arms on its cold start. */
fun awaitColdStart() = eventually { nextAlarmAt() != null }

/** Idles the main looper until [condition] holds: the app's work runs on other threads too. */
fun eventually(timeoutMs: Long = 5_000, condition: () -> Boolean) {
    // The deadline is checked only after the condition fails, so a condition met late still
    // passes.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // Fails the test with IllegalStateException once the time runs out.
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        // Runs work posted to the main thread, which Robolectric otherwise holds back.
        shadowOf(Looper.getMainLooper()).idle()
        // Gives background threads time to progress between checks.
        Thread.sleep(10)
    }
}

/**
 * Top-level, so it outlives a single test instance until closeApps clears it.
 */
private val launched = mutableListOf<ActivityScenario<MainActivity>>()

/** Starts the app as the launcher does: through the manifest's launcher intent. */
fun launchApp(): ActivityScenario<MainActivity> {
    val context = ApplicationProvider.getApplicationContext<Context>()
    // The !! fails when the package has no launcher intent.
    return ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
        .also { launched += it }
}

/** Closes what [launchApp] started: a composition left running stalls the next test's idling. */
fun closeApps() {
    launched.forEach { it.close() }
    launched.clear()
}

/** Every text the screen shows, top to bottom. */
fun ComposeTestRule.screenTexts(): List<String> {
    // Depth first: a node's own texts, then its children's, so the list follows tree order.
    fun collect(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::collect)
    // Every root is walked, so texts in dialogs, which sit in their own roots, are included; the
    // unmerged tree keeps each text separate.
    return onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::collect)
}
