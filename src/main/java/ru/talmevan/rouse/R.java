package ru.talmevan.rouse;

public final class R {
    private R() {}

    public static final class style {
        public static int Theme_Rouse = 0x7f0a0009;

        private style() {}
    }

    public static final class color {
        public static int rouse_blue = 0x7f020007;
        public static int ic_launcher_background = 0x7f020004;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f090008;

        public static int alarm_channel_name = 0x7f090001;

        public static int alarm_channel_description = 0x7f090000;

        public static int alarm_title = 0x7f090004;

        public static int alarm_notification_text = 0x7f090003;

        public static int alarm_dismiss = 0x7f090002;

        // ---- Main: home screen ----
        public static int main_title = 0x7f090065;

        public static int main_enabled = 0x7f09005e;

        public static int main_disabled = 0x7f09005d;

        public static int main_next_today = 0x7f090062;

        public static int main_next_tomorrow = 0x7f090063;

        public static int main_next_disabled = 0x7f090060;

        public static int main_next_none = 0x7f090061;

        public static int main_open_settings = 0x7f090064;

        public static int main_window = 0x7f090066;

        public static int main_window_overnight = 0x7f090067;

        public static int main_minute = 0x7f09005f;

        // ---- Auto-start hint ----
        public static int autostart_hint_title = 0x7f09000c;

        public static int autostart_hint_text = 0x7f09000b;

        public static int autostart_hint_open = 0x7f09000a;

        public static int autostart_hint_dismiss = 0x7f090009;

        // ---- Settings screen ----
        public static int settings_title = 0x7f09008a;

        public static int settings_back = 0x7f090077;

        public static int settings_interval = 0x7f09007d;

        public static int settings_minute = 0x7f090081;

        public static int settings_minute_value = 0x7f090083;

        public static int settings_minute_current_marker = 0x7f090082;

        public static int settings_sound = 0x7f090089;

        public static int settings_duration = 0x7f090079;

        public static int settings_duration_min = 0x7f09007a;

        public static int settings_duration_sec = 0x7f09007c;

        public static int settings_duration_min_sec = 0x7f09007b;

        public static int settings_ringtone = 0x7f090085;

        public static int settings_ringtone_default = 0x7f090087;

        public static int settings_ringtone_custom = 0x7f090086;

        public static int settings_ringtone_unavailable = 0x7f090088;

        public static int settings_vibration = 0x7f09008b;

        public static int settings_window_start = 0x7f09008e;

        public static int settings_pick_time = 0x7f09008f;

        public static int settings_window_end = 0x7f09008c;

        public static int settings_ok = 0x7f090084;

        public static int settings_cancel = 0x7f090078;

        public static int settings_window_error = 0x7f09008d;

        public static int settings_interval_every_hour = 0x7f09007e;

        public static int settings_interval_few = 0x7f09007f;

        public static int settings_interval_many = 0x7f090080;

        // ---- Permissions screen ----
        public static int perm_notifications_title = 0x7f090073;

        public static int perm_notifications_text = 0x7f090072;

        public static int perm_notifications_action = 0x7f090071;

        public static int perm_fsi_title = 0x7f090070;

        public static int perm_fsi_text = 0x7f09006f;

        public static int perm_fsi_action = 0x7f09006e;

        public static int perm_battery_title = 0x7f09006d;

        public static int perm_battery_text = 0x7f09006c;

        public static int perm_battery_action = 0x7f09006b;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;

        private drawable() {}
    }
}
