package com.ralvovia.metodistapro;

public final class R {
    private R() {}

    public static final class color {
        public static int black = 2131034145;
        public static int color_on_principal = 2131034160;
        public static int color_on_secondary = 2131034161;
        public static int color_principal = 2131034162;
        public static int color_principal_variant = 2131034163;
        public static int color_secondary = 2131034164;
        public static int gray = 2131034222;
        public static int ic_launcher_background = 2131034225;
        public static int input = 2131034226;
        public static int negro = 2131035052;
        public static int semitransparente = 2131035069;
        public static int text_hint = 2131035076;
        public static int text_input_icon = 2131035077;
        public static int white = 2131035080;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165352;
        public static int ic_launcher_foreground = 2131165353;
        public static int ic_notification = 2131165362;
        public static int logo = 2131165364;

        private drawable() {}
    }

    public static final class id {
        public static int main = 2131230977;
        public static int webview = 2131231237;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int gcm_defaultSenderId = 2131755078;
        public static int google_api_key = 2131755079;
        public static int google_app_id = 2131755080;
        public static int google_crash_reporting_api_key = 2131755081;
        public static int google_storage_bucket = 2131755082;
        public static int project_id = 2131755198;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_IglesiaMetodistaPro = 2131820632;
        public static int Theme_InsuranceAssistor = 2131821164;
        public static int Widget_InsuranceAssistor_Button = 2131821448;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;

        private xml() {}
    }
}
