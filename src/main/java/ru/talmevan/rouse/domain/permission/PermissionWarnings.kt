package ru.talmevan.rouse.domain.permission

/** Что системой разрешено приложению из нужного для сигналов. */
data class PermissionStatus(
    /** Можно показывать уведомления. */
    val notificationsAllowed: Boolean,
    /** Можно показывать полноэкранные уведомления. */
    val fullScreenIntentAllowed: Boolean,
    /** Приложение исключено из оптимизации батареи. */
    val ignoringBatteryOptimizations: Boolean,
)

/** Предупреждение главного экрана о недостающем разрешении. */
enum class PermissionWarning { Notifications, FullScreenIntent, BatteryOptimization }

/** Каждое недостающее разрешение — одно предупреждение, в порядке: уведомления, полный экран, батарея. */
fun permissionWarnings(status: PermissionStatus): List<PermissionWarning> = buildList {
    if (!status.notificationsAllowed) add(PermissionWarning.Notifications)
    if (!status.fullScreenIntentAllowed) add(PermissionWarning.FullScreenIntent)
    if (!status.ignoringBatteryOptimizations) add(PermissionWarning.BatteryOptimization)
}
