/*
 * Renders the settings form for the alarm schedule and signal: minute of the hour, interval, time
 * window, sound, ringtone, vibration and signal duration. The screen keeps no settings of its own.
 * It shows the given RouseSettings and reports each edit through a callback, so the caller owns
 * the saved values and the error flags. Sliders keep a local draft and report only when dragging
 * ends, while the minute and the window times are edited in dialogs whose visibility flags live
 * here. A picked ringtone is checked for readability off the main thread before it is reported.
 */
package ru.talmevan.rouse.presentation.screen.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.RingtoneManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerLayoutType
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.IntentCompat
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.math.roundToInt
import ru.talmevan.rouse.R
import ru.talmevan.rouse.data.ringtone.ringtoneTitle
import ru.talmevan.rouse.domain.model.MAX_INTERVAL_HOURS
import ru.talmevan.rouse.domain.model.MAX_SIGNAL_DURATION_SECONDS
import ru.talmevan.rouse.domain.model.MIN_INTERVAL_HOURS
import ru.talmevan.rouse.domain.model.MIN_SIGNAL_DURATION_SECONDS
import ru.talmevan.rouse.domain.model.RouseSettings

/**
 * Every row reads from settings and writes back through a callback, so a shown value changes only
 * after the caller passes in updated settings. The windowError and ringtoneUnavailable flags also
 * belong to the caller: a dialog is shown while a flag is true, and the matching Shown callback
 * asks the caller to clear it.
 */
@Composable
fun SettingsScreen(
    settings: RouseSettings,
    windowError: Boolean,
    onMinuteChange: (Int) -> Unit,
    onIntervalChange: (Int) -> Unit,
    onWindowStartChange: (LocalTime) -> Unit,
    onWindowEndChange: (LocalTime) -> Unit,
    onSoundChange: (Boolean) -> Unit,
    onVibrationChange: (Boolean) -> Unit,
    onSignalDurationChange: (Int) -> Unit,
    onRingtoneChange: (String?) -> Unit,
    onWindowErrorShown: () -> Unit,
    onRingtoneUnavailable: () -> Unit,
    onRingtoneUnavailableShown: () -> Unit,
    ringtoneUnavailable: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dialog visibility uses rememberSaveable so an open picker survives rotation or activity
    // recreation; each flag is cleared both when a value is picked and when the dialog is
    // dismissed.
    var showMinutePicker by rememberSaveable { mutableStateOf(false) }
    var showStartPicker by rememberSaveable { mutableStateOf(false) }
    var showEndPicker by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The launcher is registered during composition rather than in the click handler. The result
    // callback leaves the setting unchanged when the picker was cancelled or returned no data.
    val ringtonePicker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val intent = result.data ?: return@rememberLauncherForActivityResult
        // picked is null when the result carries no picked URI; that case reaches
        // onRingtoneChange(null) below.
        val picked = IntentCompat.getParcelableExtra(
            intent,
            RingtoneManager.EXTRA_RINGTONE_PICKED_URI,
            Uri::class.java,
        )
        // This comparison works together with SHOW_DEFAULT in the picker intent: choosing the
        // Default entry returns this URI, which is then saved as null.
        val systemDefault = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        // The system default alarm is stored as "no custom ringtone"
        val value = picked?.takeIf { it != systemDefault }
        // Null is saved at once, since there is nothing to open. Any other URI is checked in a
        // coroutine from the composition's scope, so the check is cancelled if the screen leaves
        // composition first.
        if (value == null) onRingtoneChange(null) else {
            scope.launch {
                ringtonePicked(onRingtoneChange, value, onRingtoneUnavailable, context)
            }
        }
    }

    // Vertical scrolling keeps every row and the back button reachable when the content is taller
    // than the screen, for example in landscape.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineMedium)
        SettingRow(
            title = stringResource(R.string.settings_minute),
            value = stringResource(R.string.settings_minute_value, settings.minuteOfHour),
            onClick = { showMinutePicker = true },
        )
        IntervalRow(settings.intervalHours, onIntervalChange)
        SettingRow(
            title = stringResource(R.string.settings_window_start),
            value = settings.windowStart.format(TIME_FORMAT),
            onClick = { showStartPicker = true },
        )
        SettingRow(
            title = stringResource(R.string.settings_window_end),
            value = settings.windowEnd.format(TIME_FORMAT),
            onClick = { showEndPicker = true },
        )
        SwitchRow(stringResource(R.string.settings_sound), settings.soundEnabled, onSoundChange)
        // The row starts with a generic label (the default label for null, the custom label
        // otherwise) so it is never blank while the real title loads.
        val uri = settings.ringtoneUri
        val defaultLabel = stringResource(R.string.settings_ringtone_default)
        val customLabel = stringResource(R.string.settings_ringtone_custom)
        val initialName = if (uri == null) defaultLabel else customLabel
        // Keyed on uri, the producer restarts whenever the stored ringtone changes. The title
        // lookup runs on IO and falls back to the custom label when ringtoneTitle returns null.
        val ringtoneName by produceState(initialValue = initialName, key1 = uri) {
            value = if (uri == null) defaultLabel
            else withContext(Dispatchers.IO) { ringtoneTitle(context, uri) } ?: customLabel
        }
        SettingRow(
            title = stringResource(R.string.settings_ringtone),
            value = ringtoneName,
            onClick = {
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                    // TYPE_ALARM limits the list to alarm sounds. Silent is hidden and the default
                    // entry is offered, so the user can go back to having no custom ringtone.
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    // The stored string is parsed back to a Uri so the picker opens with the
                    // current choice marked; when nothing is stored, the extra is null.
                    putExtra(
                        RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        settings.ringtoneUri?.let(Uri::parse),
                    )
                }
                ringtonePicker.launch(intent)
            },
        )
        SwitchRow(stringResource(R.string.settings_vibration), settings.vibrationEnabled, onVibrationChange)
        DurationRow(settings.signalDurationSeconds, onSignalDurationChange)
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_back)) }
    }

    // The dialogs come after the Column so they draw over it; each one closes itself after passing
    // on the pick.
    if (showMinutePicker) {
        MinuteDialog(
            current = settings.minuteOfHour,
            onPick = { onMinuteChange(it); showMinutePicker = false },
            onDismiss = { showMinutePicker = false },
        )
    }
    if (showStartPicker) {
        TimeDialog(
            initial = settings.windowStart,
            onPick = { onWindowStartChange(it); showStartPicker = false },
            onDismiss = { showStartPicker = false },
        )
    }
    if (showEndPicker) {
        TimeDialog(
            initial = settings.windowEnd,
            onPick = { onWindowEndChange(it); showEndPicker = false },
            onDismiss = { showEndPicker = false },
        )
    }
    // Both the OK button and outside dismissal call the Shown callback, so the dialog goes away
    // only when the caller clears the flag.
    if (ringtoneUnavailable) {
        AlertDialog(
            onDismissRequest = onRingtoneUnavailableShown,
            confirmButton = { TextButton(onClick = onRingtoneUnavailableShown) { Text(stringResource(R.string.settings_ok)) } },
            text = { Text(stringResource(R.string.settings_ringtone_unavailable)) },
        )
    }
    // Shown while the caller reports a rejected window; as above, dismissal depends on the caller
    // clearing windowError.
    if (windowError) {
        AlertDialog(
            onDismissRequest = onWindowErrorShown,
            confirmButton = { TextButton(onClick = onWindowErrorShown) { Text(stringResource(R.string.settings_ok)) } },
            text = { Text(stringResource(R.string.settings_window_error)) },
        )
    }
}

/**
 * Проверяет вне главного потока, что выбранный рингтон открывается (как AlarmPlayer), и
 * сохраняет его через [onRingtoneChange]; если не открывается — [onRingtoneUnavailable].
 */
internal suspend fun ringtonePicked(
    onRingtoneChange: (String?) -> Unit,
    uri: Uri,
    onRingtoneUnavailable: () -> Unit,
    context: Context,
) {
    // Any exception thrown while opening or closing the descriptor makes opens false. The
    // descriptor is closed at once because only the attempt to open it matters here.
    val opens = withContext(Dispatchers.IO) {
        runCatching { context.contentResolver.openAssetFileDescriptor(uri, "r")?.close() }.isSuccess
    }
    // The callbacks run after withContext returns, so they run on the launching coroutine's
    // dispatcher rather than on IO.
    if (opens) onRingtoneChange(uri.toString()) else onRingtoneUnavailable()
}

/**
 * "H:mm" prints the hour without padding and the minutes with two digits, for example 7:05 and
 * 23:30, always in 24-hour form.
 */
internal val TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("H:mm")

@Composable
private fun SwitchRow(title: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * Длительность сигнала: ползунок 1–120 секунд, подпись с секундами/минутами —
 * тот же принцип, что у интервала.
 */
@Composable
private fun DurationRow(seconds: Int, onChange: (Int) -> Unit) {
    // The draft is keyed on seconds, so a new saved value resets it. Otherwise it holds the slider
    // position while the user drags.
    var draft by remember(seconds) { mutableFloatStateOf(seconds.toFloat()) }
    // The label uses the rounded, clamped draft: a drag to 37.6 shows 38 seconds. Clamping also
    // covers a saved value outside the allowed range.
    val current = draft.roundToInt().coerceIn(MIN_SIGNAL_DURATION_SECONDS, MAX_SIGNAL_DURATION_SECONDS)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.settings_duration), style = MaterialTheme.typography.bodyLarge)
            Text(
                text = durationLabelText(current),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Slider(
            value = draft,
            onValueChange = { draft = it },
            valueRange = MIN_SIGNAL_DURATION_SECONDS.toFloat()..MAX_SIGNAL_DURATION_SECONDS.toFloat(),
            onValueChangeFinished = { onChange(draft.roundToInt().coerceIn(MIN_SIGNAL_DURATION_SECONDS, MAX_SIGNAL_DURATION_SECONDS)) },
        )
    }
}

@Composable
private fun durationLabelText(seconds: Int): String =
    when (val label = durationLabel(seconds)) {
        is DurationLabel.Seconds -> stringResource(R.string.settings_duration_sec, label.seconds)
        is DurationLabel.Minutes -> stringResource(R.string.settings_duration_min, label.minutes)
        is DurationLabel.MinutesSeconds ->
            stringResource(R.string.settings_duration_min_sec, label.minutes, label.seconds)
    }

/**
 * Перетаскивание ползунка меняет подпись, а настройка сохраняется только по
 * отпусканию.
 */
@Composable
private fun IntervalRow(hours: Int, onChange: (Int) -> Unit) {
    // Same draft scheme as DurationRow: dragging only updates this local value, and a new saved
    // hours value resets it.
    var draft by remember(hours) { mutableFloatStateOf(hours.toFloat()) }
    val current = draft.roundToInt().coerceIn(MIN_INTERVAL_HOURS, MAX_INTERVAL_HOURS)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.settings_interval), style = MaterialTheme.typography.bodyLarge)
            Text(
                text = intervalLabelText(current),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Slider(
            value = draft,
            onValueChange = { draft = it },
            valueRange = MIN_INTERVAL_HOURS.toFloat()..MAX_INTERVAL_HOURS.toFloat(),
            onValueChangeFinished = { onChange(draft.roundToInt().coerceIn(MIN_INTERVAL_HOURS, MAX_INTERVAL_HOURS)) },
        )
    }
}

@Composable
private fun intervalLabelText(hours: Int): String =
    when (val label = intervalLabel(hours)) {
        is IntervalLabel.EveryHour -> stringResource(R.string.settings_interval_every_hour)
        is IntervalLabel.FewHours -> stringResource(R.string.settings_interval_few, label.hours)
        is IntervalLabel.ManyHours -> stringResource(R.string.settings_interval_many, label.hours)
    }

@Composable
private fun SettingRow(title: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun MinuteDialog(current: Int, onPick: (Int) -> Unit, onDismiss: () -> Unit) {
    // Minutes 0 through 59 inclusive, one entry per minute of the hour.
    val items = (0..59).toList()
    // Текущая позиция видна сразу, не прокруткой через все 60 вариантов
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = minuteScrollIndex(current))
    // The confirm slot is empty because tapping a minute picks it right away; only Cancel is
    // offered.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.settings_cancel)) } },
        title = { Text(stringResource(R.string.settings_minute)) },
        text = {
            LazyColumn(modifier = Modifier.heightIn(max = 320.dp), state = listState) {
                items(items.size) { index ->
                    val minute = items[index]
                    Text(
                        text = stringResource(R.string.settings_minute_value, minute),
                        style = if (minute == current) MaterialTheme.typography.titleLarge
                        else MaterialTheme.typography.bodyLarge,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(minute) }
                            .padding(vertical = 12.dp),
                    )
                }
            }
        },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TimeDialog(initial: LocalTime, onPick: (LocalTime) -> Unit, onDismiss: () -> Unit) {
    // The picker starts at the given time and always runs in 24-hour mode, matching TIME_FORMAT.
    val state = rememberTimePickerState(initial.hour, initial.minute, is24Hour = true)
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Turning off the platform default width lets the dialog size to its content, so the wide
    // horizontal picker is not squeezed.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.padding(16.dp),
            shape = MaterialTheme.shapes.extraLarge,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(top = 20.dp, start = 24.dp, end = 24.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = stringResource(R.string.settings_pick_time),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.align(Alignment.Start),
                )
                // In landscape the picker is laid out horizontally with the buttons beside it, to
                // fit the smaller height. In portrait the buttons sit below it, aligned to the
                // end.
                if (landscape)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TimePicker(state, layoutType = TimePickerLayoutType.Horizontal)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton(onClick = onDismiss) {
                                Text(stringResource(android.R.string.cancel))
                            }
                            // Only the hour and minute are kept, so the picked LocalTime always
                            // has zero seconds.
                            TextButton(onClick = { onPick(LocalTime.of(state.hour, state.minute)) }) {
                                Text(stringResource(R.string.settings_ok))
                            }
                        }
                    } else {
                    TimePicker(state)
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, bottom = 12.dp),
                        horizontalArrangement = Arrangement.End,
                    ) {
                        TextButton(onClick = onDismiss) { Text(stringResource(android.R.string.cancel)) }
                        TextButton(onClick = { onPick(LocalTime.of(state.hour, state.minute)) }) {
                            Text(stringResource(R.string.settings_ok))
                        }
                    }
                }
            }
        }
    }
}
