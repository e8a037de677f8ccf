package com.mivirex.showcase;

public final class R {
    public static final class drawable {
        public static final int sidre_leaf = 0x7f010002;
        public static final int sidre_launcher_foreground = 0x7f010001;
        public static final int sidre_clean_mark = 0x7f010000;
    }

    public static final class mipmap {
        public static final int sidre_launcher = 0x7f020000;
    }

    public static final class style {
        public static final int SidreAppTheme = 0x7f030000;
    }
}
