package ru.quavoria.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int window_background = 2131034787;
        public static int logo_background = 2131034208;

        private color() {
        }
    }

    public static final class drawable {
        public static int provider_fasten = 2131165356;
        public static int provider_go = 2131165357;
        public static int vilka_launcher = 2131165419;
        public static int launch_background = 2131165313;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int vilka = 2131558400;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755037;
        public static int access_description = 2131755035;
        public static int console_app_id_value = 2131755053;
        public static int update_dialog_title = 2131755266;
        public static int subscription_dialog_title = 2131755265;
        public static int rustore_subscription_id = 2131755150;
        public static int rustore_pay_scheme = 2131755149;
        public static int radar_tile_url = 2131755148;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131820552;
        public static int VilkaLightTheme = 2131821233;
        public static int VilkaLaunchTheme = 2131821232;

        private style() {
        }
    }

    public static final class xml {
        public static int orders = 2131951616;

        private xml() {
        }
    }
}
