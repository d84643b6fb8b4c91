package com.jallador.phone;

public final class R {
    private R() {}
    public static final class color {
        private color() {}
        public static int skyzoo_icon_background = 2131099748;
    }
    public static final class drawable {
        private drawable() {}
        public static int ic_skyzoo_foreground = 2131230920;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131623936;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 2131886085;
    }
    public static final class xml {
        private xml() {}
        public static int share_paths = 2132017153;
    }
}
