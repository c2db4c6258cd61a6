package com.altano.vpn;

public final class R {
    private R() {}

    public static final class color {
        public static int vini_bg = 0x7f05005d;
        private color() {}
    }

    public static final class drawable {
        public static int ic_qs_shield = 0x7f070065;
        public static int launch_background = 0x7f070066;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }

    public static final class style {
        public static int LaunchTheme = 0x7f0e00a2;
        public static int NormalTheme = 0x7f0e00a3;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f100001;
        private xml() {}
    }
}
