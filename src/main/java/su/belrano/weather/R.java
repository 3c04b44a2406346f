package su.belrano.weather;

public final class R {
    private R() {}

    public static final class drawable {
        public static int icon_moon = 0x7f010000;
        public static int icon_sun = 0x7f010001;
        public static int icon_tile = 0x7f010002;
        public static int icon_unknown = 0x7f010003;
        public static int row_background = 0x7f010004;
        public static int widget_background = 0x7f010005;

        private drawable() {}
    }

    public static final class id {
        public static int day_night = 0x7f020000;
        public static int empty = 0x7f020001;
        public static int pressure = 0x7f020002;
        public static int refresh = 0x7f020003;
        public static int row_container = 0x7f020004;
        public static int row_name = 0x7f020005;
        public static int row_status = 0x7f020006;
        public static int row_value = 0x7f020007;
        public static int settings = 0x7f020008;
        public static int temperature = 0x7f020009;
        public static int updated = 0x7f02000a;
        public static int weather_icon = 0x7f02000b;
        public static int weather_rows = 0x7f02000c;

        private id() {}
    }

    public static final class layout {
        public static int weather_row = 0x7f030000;
        public static int weather_widget = 0x7f030001;

        private layout() {}
    }

    public static final class xml {
        public static int weather_widget_info = 0x7f040000;

        private xml() {}
    }
}
