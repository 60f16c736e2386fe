package com.zenlefen.quire.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int quire_icon = 0x7f060013;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_Quire = 0x7f0b000a;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int file_paths = 0x7f0d0001;
        private xml() {}
    }
}
