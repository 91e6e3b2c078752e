package app.velnedex.iptv;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int plugx_logo = 0x7f08012a;
        public static int tv_banner = 0x7f08012e;
        public static int ic_visibility = 0x7f0800e1;
        public static int ic_visibility_off = 0x7f0800e2;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f12001c;
        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f13000b;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f150000;
        private xml() {}
    }

    public static final class raw {
        public static int isrg_root_ye = 0x7f110000;
        private raw() {}
    }
}
