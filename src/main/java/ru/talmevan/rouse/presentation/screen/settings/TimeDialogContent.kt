/*
 * Renders the body of a time-selection dialog: a scrollable, padded column with either a
 * text-entry time input or a clock-style picker, both bound to the caller's TimePickerState, then
 * a right-aligned row with cancel and confirm buttons. The caller owns the state. Confirming turns
 * its hour and minute into a LocalTime for onPick, while cancelling only calls onDismiss.
 */
package ru.talmevan.rouse.presentation.screen.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimeInput
import androidx.compose.material3.TimePicker
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalTime

@Composable
private fun TimeDialogContent(
    landscape: Boolean,
    state: TimePickerState,
    onDismiss: () -> Unit,
    onPick: (LocalTime) -> Unit
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Landscape gets the text-entry input, which needs less height than the clock dial.
        if (landscape)
            TimeInput(state)
        else
            TimePicker(state)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onDismiss) { Text("Отмена") }
            // Keyed on onPick and state, remember keeps the same lambda across recompositions
            // until either changes. The lambda reads hour and minute when clicked rather than when
            // built, so it reports the current selection: hour 7 and minute 5 become 07:05.
            val onConfirm = remember(onPick, state) {
                {
                    onPick(LocalTime.of(state.hour, state.minute))
                }
            }
            TextButton(onConfirm) { Text("Ок") }
        }
    }
}
