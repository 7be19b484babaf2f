package com.dranedor.shoreleave;

/** Shoreleave Android resource identifiers. */
public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int amber = 0x7f05001b;
        public static int icon_bg = 0x7f050041;
        public static int navy = 0x7f05004e;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_foreground = 0x7f070072;
        public static int ic_stat_ship = 0x7f070073;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Shoreleave = 0x7f0f010a;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f110000;
        public static int data_extraction_rules = 0x7f110001;
        public static int file_paths = 0x7f110002;
    }
}
