package com.syrifen.app;

public final class R {
    private R() {}

    public static final class anim {
        public static int widget_in = 0x7f010019;
        public static int widget_out = 0x7f01001a;

        private anim() {}
    }

    public static final class color {
        public static int eink_accent = 0x7f05002f;
        public static int eink_black = 0x7f050030;
        public static int eink_gray_dark = 0x7f050031;
        public static int eink_gray_light = 0x7f050032;
        public static int eink_gray_mid = 0x7f050033;
        public static int eink_paper_bg = 0x7f050034;
        public static int eink_paper_warm = 0x7f050035;
        public static int eink_surface = 0x7f050036;
        public static int eink_white = 0x7f050037;
        public static int widget_chip = 0x7f050064;
        public static int widget_ink = 0x7f050065;
        public static int widget_line = 0x7f050066;
        public static int widget_paper = 0x7f050067;
        public static int widget_subtle = 0x7f050068;

        private color() {}
    }

    public static final class drawable {
        public static int ic_eink_tile = 0x7f07005d;
        public static int ic_launcher_background = 0x7f07005e;
        public static int ic_launcher_foreground = 0x7f07005f;
        public static int widget_background = 0x7f070070;
        public static int widget_button = 0x7f070071;
        public static int widget_refresh = 0x7f070072;
        public static int widget_secondary = 0x7f070073;

        private drawable() {}
    }

    public static final class id {
        public static int widget_clear = 0x7f0800ba;
        public static int widget_detail = 0x7f0800bb;
        public static int widget_motion = 0x7f0800bc;
        public static int widget_restore = 0x7f0800bd;
        public static int widget_root = 0x7f0800be;
        public static int widget_state = 0x7f0800bf;
        public static int widget_stats = 0x7f0800c0;
        public static int widget_toggle = 0x7f0800c1;

        private id() {}
    }

    public static final class layout {
        public static int widget_compact = 0x7f0b0029;
        public static int widget_large = 0x7f0b002a;
        public static int widget_wide = 0x7f0b002b;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;

        private mipmap() {}
    }

    public static final class string {
        public static int accessibility_service_desc = 0x7f0d001b;
        public static int accessibility_service_label = 0x7f0d001c;
        public static int app_name = 0x7f0d001e;
        public static int notification_channel_desc = 0x7f0d0068;
        public static int notification_channel_name = 0x7f0d0069;
        public static int quick_tile_label = 0x7f0d006a;

        private string() {}
    }

    public static final class style {
        public static int Theme_SyriFen = 0x7f0e010f;

        private style() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f100000;
        public static int widget_compact = 0x7f100001;
        public static int widget_large = 0x7f100002;
        public static int widget_wide = 0x7f100003;

        private xml() {}
    }
}
