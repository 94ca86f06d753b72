/*
 * Builds a view-model factory from the application container and hands it to a Compose root, which
 * switches between the settings screen and the main screen on one saved boolean. The main branch
 * keeps a permission snapshot current by re-reading it on every resume and after the notification
 * permission dialog returns. It turns that snapshot into warnings for the main screen. Warning
 * callbacks open system pages through openSystemSettings, which falls back to the app details page
 * when an action has no handler. openAutostartSettings tries vendor components in order before
 * using the same fallback.
 */
package ru.talmevan.rouse.presentation

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.talmevan.rouse.RouseApplication
import ru.talmevan.rouse.data.permission.readPermissionStatus
import ru.talmevan.rouse.domain.permission.permissionWarnings
import ru.talmevan.rouse.presentation.screen.main.MainScreen
import ru.talmevan.rouse.presentation.screen.main.MainViewModel
import ru.talmevan.rouse.presentation.screen.settings.SettingsScreen
import ru.talmevan.rouse.presentation.screen.settings.SettingsViewModel

/** Единственная активность: показывает [RouseApp] с зависимостями из контейнера приложения. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as` cast throws ClassCastException unless the application object is a
        // RouseApplication.
        val container = (application as RouseApplication).container
        // One factory serves both SettingsViewModel and MainViewModel, so it must be able to
        // create either type from these three dependencies.
        val factory = RouseViewModelFactory(
            container.settingsRepository,
            container.alarmScheduler,
            container.applicationScope,
        )
        setContent { MaterialTheme { RouseApp(factory) } }
    }
}

@Composable
fun RouseApp(
    factory: RouseViewModelFactory,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the chosen screen across configuration changes.
    var showSettings by rememberSaveable { mutableStateOf(false) }
    if (showSettings) {
        // viewModel() scopes the instance to the current ViewModelStoreOwner rather than to this
        // branch, so leaving and reopening settings reuses the same SettingsViewModel.
        val viewModel: SettingsViewModel = viewModel(factory = factory)
        val settingsState by viewModel.settings.collectAsStateWithLifecycle()
        val windowError by viewModel.windowError.collectAsStateWithLifecycle()
        val ringtoneUnavailable by viewModel.ringtoneUnavailable.collectAsStateWithLifecycle()
        // This handler is composed only while settings is shown, so system back returns to the
        // main screen there and keeps its default behaviour on the main screen.
        BackHandler { showSettings = false }
        // Nothing is drawn until the settings flow emits its first non-null value.
        settingsState?.let { settings ->
            SettingsScreen(
                settings = settings,
                windowError = windowError,
                onMinuteChange = viewModel::setMinute,
                onIntervalChange = viewModel::setInterval,
                onWindowStartChange = viewModel::setWindowStart,
                onWindowEndChange = viewModel::setWindowEnd,
                onSoundChange = viewModel::setSoundEnabled,
                onVibrationChange = viewModel::setVibrationEnabled,
                onSignalDurationChange = viewModel::setSignalDuration,
                onRingtoneChange = viewModel::setRingtone,
                onWindowErrorShown = viewModel::clearWindowError,
                onRingtoneUnavailable = viewModel::reportRingtoneUnavailable,
                onRingtoneUnavailableShown = viewModel::clearRingtoneUnavailable,
                ringtoneUnavailable = ringtoneUnavailable,
                onBack = { showSettings = false },
                modifier = modifier,
            )
        }
    } else {
        val viewModel: MainViewModel = viewModel(factory = factory)
        val uiState by viewModel.uiState.collectAsStateWithLifecycle()
        val context = LocalContext.current
        val lifecycleOwner = LocalLifecycleOwner.current
        // Plain remember is enough because the status is read fresh whenever this branch is
        // composed.
        var permissionStatus by remember { mutableStateOf(readPermissionStatus(context)) }

        // Refreshing on ON_RESUME picks up changes the user made in the system settings pages
        // opened below. Removing the observer on dispose stops observers piling up when the user
        // switches to settings or the owner changes.
        DisposableEffect(lifecycleOwner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    permissionStatus = readPermissionStatus(context)
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }

        // Saved across recreation. On API 33 and later, the first tap sets this flag and shows the
        // dialog, and every later tap opens the app details page instead.
        var notificationsAsked by rememberSaveable { mutableStateOf(false) }
        val notificationsLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.RequestPermission(),
        ) {
            // The granted flag is ignored because re-reading the full status covers both the grant
            // and the denial.
            permissionStatus = readPermissionStatus(context)
        }

        // The main screen stays blank until the first UI state arrives; warnings are recomputed
        // from permissionStatus on each recomposition.
        uiState?.let { state ->
            MainScreen(
                uiState = state,
                warnings = permissionWarnings(permissionStatus),
                onEnabledChange = viewModel::setEnabled,
                onOpenSettings = { showSettings = true },
                onRequestNotifications = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // After one request, the app details page is used so that further taps do
                        // not depend on the system showing the dialog again.
                        if (notificationsAsked) {
                            openSystemSettings(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        } else {
                            notificationsAsked = true
                            notificationsLauncher
                                .launch(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    } else {
                        // Below API 33 there is no runtime dialog: notifications are turned on in
                        // the app's details page.
                        openSystemSettings(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    }
                },
                onOpenFullScreenIntent = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // Below API 34 this callback does nothing.
                        openSystemSettings(
                            context,
                            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        )
                    }
                },
                onRequestIgnoreBatteryOptimizations = {
                    openSystemSettings(
                        context,
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    )
                },
                onOpenAutostartSettings = {
                    openAutostartSettings(context)
                },
                onDismissAutostartHint = viewModel::dismissAutostartHint,
                modifier = modifier,
            )
        }
    }
}

/**
 * The package URI points the settings action at this app's own page. If the action has no handler,
 * it retries with the app details page.
 */
private fun openSystemSettings(context: Context, action: String) {
    val intent = Intent(action).apply {
        data = Uri.parse("package:${context.packageName}")
    }
    try {
        // A missing handler is caught here instead of crashing the activity.
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Системный экран недоступен — открываем хотя бы универсальную
        // страницу настроек приложения.
        Log.w(TAG, "Нет системного экрана для $action, открываю настройки приложения", e)
        // If even the details page is missing, the failure is only logged and the tap has no
        // visible effect.
        try {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:${context.packageName}")),
            )
        } catch (fallback: ActivityNotFoundException) {
            Log.e(TAG, "Настройки приложения тоже недоступны", fallback)
        }
    }
}

/**
 * Открытие экрана управления автозапуском приложения у производителей,
 * которые вынесли его из штатных системных настроек. Пробует известные
 * component'ы (HONOR, Huawei) по очереди; если ни один не сработал —
 * откатывается к обычным настройкам приложения.
 */
private fun openAutostartSettings(context: Context) {
    // Candidates are tried in list order, HONOR first; the first component that starts wins.
    val candidates = listOf(
        ComponentName(
            "com.hihonor.systemmanager",
            "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
        ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
        ),
    )
    for (component in candidates) {
        try {
            // An explicit component intent throws ActivityNotFoundException when the package is
            // absent. It throws SecurityException when the activity exists but cannot be started
            // by this app; both cases move on to the next candidate.
            context.startActivity(Intent().setComponent(component))
            // Return right after the first launch that succeeds, so the fallback below runs only
            // when every candidate failed.
            return
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "Экран автозапуска $component недоступен", e)
        } catch (e: SecurityException) {
            Log.w(TAG, "Экран автозапуска $component закрыт", e)
        }
    }
    // Going through openSystemSettings gives the fallback its own catch and log.
    openSystemSettings(context, Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
}

/**
 * Log tag shared by all the warnings and errors logged in this file.
 */
private const val TAG = "MainActivity"
