package ir.obnetec.app;

/**
 * کلاس R برای دسترسی به منابع
 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int fullscreenContainer = 0x7f0800cf;
        public static int webView = 0x7f0801f8;
        public static int swipeRefresh = 0x7f0801bb;
        public static int progressBar = 0x7f08016e;
        public static int errorLayout = 0x7f0800bb;
        public static int retryButton = 0x7f080175;
        public static int launchOverlay = 0x7f0800f2;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_splash_logo = 0x7f0700b3;
        public static int ic_launcher_foreground = 0x7f0700a9;
        public static int ic_launcher_background = 0x7f0700a8;
        public static int splash_logo = 0x7f0700fe;
        public static int splash_system_blank = 0x7f0700ff;
        public static int splash_background = 0x7f0700fd;
        public static int ic_notification = 0x7f0700b1;
        public static int bg_error = 0x7f070079;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0002;
        public static int ic_launcher_foreground = 0x7f0d0001;
    }

    public static final class xml {
        private xml() {}
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130003;
        public static int backup_rules = 0x7f130000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f10001c;
        public static int tagline = 0x7f1000d2;
        public static int loading = 0x7f100059;
        public static int error_title = 0x7f10004c;
        public static int error_message = 0x7f100049;
        public static int retry = 0x7f1000c9;
        public static int error_open_link = 0x7f10004a;
        public static int update_dialog_title = 0x7f1000d4;
        public static int update_dialog_message = 0x7f1000d3;
        public static int update_now = 0x7f1000d5;
        public static int later = 0x7f100058;
        public static int download_started = 0x7f100046;
        public static int download_failed = 0x7f100045;
        public static int download_description = 0x7f100044;
        public static int channel_name = 0x7f10002c;
        public static int channel_description = 0x7f10002b;
        public static int media_channel_name = 0x7f100081;
        public static int media_channel_description = 0x7f100080;
        public static int media_play = 0x7f100084;
        public static int media_pause = 0x7f100083;
        public static int media_rewind_15 = 0x7f100085;
        public static int media_forward_15 = 0x7f100082;
        public static int share_via = 0x7f1000ce;
        public static int exit_confirm = 0x7f10004d;
        public static int error_share = 0x7f10004b;
    }

    public static final class color {
        private color() {}
        public static int splash_background = 0x7f050311;
        public static int dazzle_navy_light = 0x7f050042;
        public static int transparent = 0x7f05031a;
        public static int ic_launcher_background = 0x7f050074;
        public static int white = 0x7f05031b;
        public static int black = 0x7f050021;
        public static int launcher_background = 0x7f050075;
        public static int dazzle_navy = 0x7f050041;
        public static int dazzle_mint_bg = 0x7f050040;
        public static int error_red = 0x7f05006f;
        public static int dazzle_gray = 0x7f05003f;
    }

    public static final class style {
        private style() {}
        public static int Theme_Dazzle_Splash = 0x7f110229;
        public static int Theme_Dazzle = 0x7f110228;
        public static int Theme_Dazzle_Transparent = 0x7f11022a;
    }
}
