package com.renranor.mengxuan;

/** 作用同 aapt 生成的 R.java：把资源条目映射为 int 常量。 */
public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webView = 0x7f0801ca;
        public static int loadingBar = 0x7f0800dc;
        public static int errorView = 0x7f0800a2;
        public static int errorMessage = 0x7f0800a0;
        public static int errorTitle = 0x7f0800a1;
        public static int btnRetry = 0x7f080059;
        public static int btnErrorSettings = 0x7f080058;
        public static int secretZone = 0x7f080168;
        public static int serverUrlInput = 0x7f08016c;
        public static int btnTest = 0x7f08005b;
        public static int btnSave = 0x7f08005a;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f0b001c;
        public static int activity_settings = 0x7f0b001d;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int settings = 0x7f0f00b6;
        public static int settings_title = 0x7f0f00b9;
        public static int btn_change_server = 0x7f0f0024;
        public static int server_url_hint = 0x7f0f00b5;
        public static int settings_hint = 0x7f0f00b7;
        public static int settings_note = 0x7f0f00b8;
        public static int btn_test = 0x7f0f0027;
        public static int btn_save = 0x7f0f0026;
        public static int test_ok_prefix = 0x7f0f00be;
        public static int test_fail_prefix = 0x7f0f00bd;
        public static int testing = 0x7f0f00bf;
        public static int server_saved = 0x7f0f00b3;
        public static int server_url_empty = 0x7f0f00b4;
        public static int please_set_server = 0x7f0f00aa;
        public static int error_title = 0x7f0f003a;
        public static int error_message = 0x7f0f0037;
        public static int error_icon = 0x7f0f0035;
        public static int error_no_network = 0x7f0f0038;
        public static int error_server_down = 0x7f0f0039;
        public static int btn_retry = 0x7f0f0025;
        public static int cannot_open_picker = 0x7f0f002f;
        public static int secret_dialog_title = 0x7f0f00b0;
        public static int secret_password_hint = 0x7f0f00b1;
        public static int secret_confirm = 0x7f0f00af;
        public static int secret_wrong_password = 0x7f0f00b2;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_fg = 0x7f070093;
        public static int bg_input = 0x7f07007b;
        public static int bg_btn_primary = 0x7f070079;
        public static int bg_btn_secondary = 0x7f07007a;
    }

    public static final class color {
        private color() {}
        public static int brand_primary = 0x7f050021;
        public static int brand_secondary = 0x7f050022;
        public static int ic_launcher_background = 0x7f050061;
    }

    public static final class style {
        private style() {}
        public static int Theme_MENGXUAN = 0x7f100227;
    }
}
