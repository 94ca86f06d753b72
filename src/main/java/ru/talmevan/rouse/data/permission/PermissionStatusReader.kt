package ru.talmevan.rouse.data.permission

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import ru.talmevan.rouse.domain.permission.PermissionStatus

/** Читает текущие разрешения приложения. */
fun readPermissionStatus(context: Context): PermissionStatus {
    // From API 33 posting also needs the runtime permission.
    val notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED
    // Below API 34 full-screen intents need no grant.
    val fullScreenIntent = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        context.getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    return PermissionStatus(
        notificationsAllowed = notificationsGranted &&
            NotificationManagerCompat.from(context).areNotificationsEnabled(),
        fullScreenIntentAllowed = fullScreenIntent,
        ignoringBatteryOptimizations = context.getSystemService(PowerManager::class.java)
            .isIgnoringBatteryOptimizations(context.packageName),
    )
}
