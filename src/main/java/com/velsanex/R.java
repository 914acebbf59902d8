package com.velsanex;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int app_name = 0x7f090001;
        public static int notify_channel_link = 0x7f09004a;
        public static int notify_text_tap = 0x7f09004b;
        public static int notify_title_host = 0x7f09004d;
        public static int notify_title_incall = 0x7f09004e;
        public static int notify_title_controller = 0x7f09004c;
        public static int notify_title_netcall = 0x7f09004f;
        public static int notify_title_netcall_out = 0x7f090051;
        public static int notify_title_netcall_in = 0x7f090050;
    }

    public static final class color {
        private color() { }
        public static int purple_200 = 0x7f02000a;
        public static int purple_500 = 0x7f02000b;
        public static int purple_700 = 0x7f02000c;
        public static int teal_200 = 0x7f02000e;
        public static int teal_700 = 0x7f02000f;
        public static int black = 0x7f020003;
        public static int white = 0x7f020012;
        public static int ic_launcher_background = 0x7f020007;
        public static int red_bad = 0x7f02000d;
        public static int amber_warn = 0x7f020000;
        public static int green_ok = 0x7f020006;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f080000;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_stat_headset = 0x7f040007;
    }

    public static final class style {
        private style() { }
        public static int Theme_PhoneLink = 0x7f0a0008;
    }
}
