package com.meltavex.rmob.banner;

public final class R {

    public static final class attr {
    }

    public static final class dimen {

        public static int activity_horizontal_margin = 0x7f040000;
    }

    public static final class drawable {

        public static int ic_launcher = 0x7f020000;
        public static int ic_mood_cancel = 0x7f020001;
    }

    public static final class string {

        public static int app_name = 0x7f030000;
        public static int image_error = 0x7f030001;
        public static int network_unavailable = 0x7f030002;
    }
}
