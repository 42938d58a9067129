package cn.torrotec.app;

public final class R {

    private R() { }

    public static final class color {
        public static int launcher_background = 0x7f02000f;
        private color() { }
    }

    public static final class drawable {
        public static int qr_alipay = 0x7f040029;
        public static int qr_wechat = 0x7f04002a;
        public static int ic_launcher = 0x7f04001b;
        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round = 0x7f080002;
        private mipmap() { }
    }

    public static final class style {
        public static int Theme_Adjust = 0x7f0b000a;
        private style() { }
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0001;
        private xml() { }
    }
}
