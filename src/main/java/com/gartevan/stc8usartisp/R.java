package com.gartevan.stc8usartisp;

public final class R {
    private R() {}
    public static final class anim {
        private anim() {}
        public static int popup_enter = 0x7f01002c;
        public static int popup_exit = 0x7f01002d;
    }
    public static final class attr {
        private attr() {}
        public static int isWhite = 0x7f030241;
        public static int labelText = 0x7f030266;
    }
    public static final class color {
        private color() {}
        public static int bgGrayWhiteColor = 0x7f050021;
        public static int black = 0x7f050022;
        public static int blue = 0x7f050023;
        public static int button_background = 0x7f05002a;
        public static int button_text = 0x7f05002d;
        public static int checkbox_tint = 0x7f050034;
        public static int colorPrimary = 0x7f050035;
        public static int divider = 0x7f050060;
        public static int green = 0x7f050065;
        public static int normal_text = 0x7f0502d8;
        public static int red = 0x7f0502e3;
        public static int selected_bg = 0x7f0502ea;
        public static int txtColor = 0x7f0502f3;
        public static int white = 0x7f0502f4;
    }
    public static final class drawable {
        private drawable() {}
        public static int bg_popup_menu = 0x7f070079;
        public static int bg_rounded_corner = 0x7f07007a;
        public static int bg_rounded_corner_gray = 0x7f07007b;
        public static int bg_rounded_corner_list_item = 0x7f07007c;
        public static int bg_rounded_corner_white = 0x7f07007d;
        public static int btn_upgrade_background = 0x7f070086;
        public static int btn_upgrade_background_selected = 0x7f070087;
        public static int button_background = 0x7f070088;
        public static int button_blue_background = 0x7f070089;
        public static int button_gray_background = 0x7f07008a;
        public static int circle_green = 0x7f07008b;
        public static int circle_red = 0x7f07008c;
        public static int edittext_border = 0x7f070092;
        public static int flat_progress = 0x7f070093;
        public static int ic_arrow_right = 0x7f070095;
        public static int ic_back = 0x7f070096;
        public static int ic_back_scaled = 0x7f070097;
        public static int ic_cloud = 0x7f0700a0;
        public static int ic_function = 0x7f0700a1;
        public static int ic_function_2 = 0x7f0700a2;
        public static int ic_launcher_background = 0x7f0700a4;
        public static int ic_launcher_foreground = 0x7f0700a5;
        public static int ic_lock = 0x7f0700a6;
        public static int ic_lock_with_size = 0x7f0700a7;
        public static int ic_more = 0x7f0700ab;
        public static int ic_more_scaled = 0x7f0700ac;
        public static int ic_performance = 0x7f0700b1;
        public static int ic_performance_2 = 0x7f0700b2;
        public static int ic_person = 0x7f0700b3;
        public static int ic_person_with_size = 0x7f0700b4;
        public static int ic_security = 0x7f0700b6;
        public static int ic_security_2 = 0x7f0700b7;
        public static int ic_selected = 0x7f0700b8;
        public static int linear_layout_border = 0x7f0700b9;
        public static int logo = 0x7f0700ba;
        public static int spinner_background = 0x7f070104;
    }
    public static final class id {
        private id() {}
        public static int btn_authUsb = 0x7f080062;
        public static int btn_back = 0x7f080063;
        public static int btn_cancel = 0x7f080064;
        public static int btn_clear = 0x7f080065;
        public static int btn_copy = 0x7f080066;
        public static int btn_login = 0x7f080067;
        public static int btn_more = 0x7f080068;
        public static int btn_otg = 0x7f080069;
        public static int btn_other_versions = 0x7f08006a;
        public static int btn_request_usb = 0x7f08006b;
        public static int btn_start_upgrade = 0x7f08006c;
        public static int btn_update = 0x7f08006d;
        public static int btn_upgrade = 0x7f08006e;
        public static int checkBox_remember = 0x7f08007c;
        public static int chipInfoPanel = 0x7f08007f;
        public static int chip_code = 0x7f080080;
        public static int chip_fosc = 0x7f080081;
        public static int chip_fwVersion = 0x7f080082;
        public static int chip_mcuType = 0x7f080083;
        public static int chip_protocol = 0x7f080084;
        public static int chip_uid = 0x7f080085;
        public static int deviceSpinner = 0x7f0800aa;
        public static int et_password = 0x7f0800c9;
        public static int et_username = 0x7f0800ca;
        public static int item_container = 0x7f0800fb;
        public static int iv1 = 0x7f0800fd;
        public static int iv2 = 0x7f0800fe;
        public static int iv3 = 0x7f0800ff;
        public static int iv_arrow = 0x7f080100;
        public static int iv_log_icon = 0x7f080101;
        public static int labelTextView = 0x7f080104;
        public static int listView_devices = 0x7f08010e;
        public static int ll_state_close = 0x7f080110;
        public static int ll_state_on = 0x7f080111;
        public static int ll_update_logs = 0x7f080112;
        public static int loading_layout = 0x7f080113;
        public static int log_text = 0x7f080114;
        public static int log_title = 0x7f080115;
        public static int logo = 0x7f080116;
        public static int logoTitle = 0x7f080117;
        public static int logsView = 0x7f080118;
        public static int lv_versions = 0x7f080119;
        public static int menu_help = 0x7f080134;
        public static int menu_logout = 0x7f080135;
        public static int menu_version = 0x7f080136;
        public static int page_scrollview = 0x7f080180;
        public static int progressBar = 0x7f08018f;
        public static int progressPanel = 0x7f080190;
        public static int progressText = 0x7f080191;
        public static int progress_bar = 0x7f080192;
        public static int release_date = 0x7f080198;
        public static int serialDeviceSelector = 0x7f0801b8;
        public static int tip = 0x7f0801fe;
        public static int title = 0x7f0801ff;
        public static int tv_device_name = 0x7f08020e;
        public static int tv_function = 0x7f08020f;
        public static int tv_help = 0x7f080210;
        public static int tv_log_content = 0x7f080211;
        public static int tv_log_note = 0x7f080212;
        public static int tv_performance = 0x7f080213;
        public static int tv_release_date = 0x7f080214;
        public static int tv_security = 0x7f080215;
        public static int tv_version = 0x7f080216;
        public static int version_name = 0x7f08021c;
    }
    public static final class layout {
        private layout() {}
        public static int activity_device_selection = 0x7f0b001c;
        public static int activity_login = 0x7f0b001d;
        public static int activity_main = 0x7f0b001e;
        public static int activity_system_upgrade = 0x7f0b001f;
        public static int activity_version_selection = 0x7f0b0020;
        public static int actvity_test = 0x7f0b0021;
        public static int chipinfo_panel = 0x7f0b0022;
        public static int item_device = 0x7f0b0035;
        public static int item_log = 0x7f0b0036;
        public static int item_update_log = 0x7f0b0037;
        public static int item_version = 0x7f0b0038;
        public static int layout_icon_panel = 0x7f0b0039;
        public static int loading_dialog = 0x7f0b003a;
        public static int popup_more_menu = 0x7f0b0074;
        public static int progress_panel = 0x7f0b0075;
        public static int view_serial_device_selector = 0x7f0b007a;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }
    public static final class string {
        private string() {}
        public static int app_name = 0x7f0f001c;
        public static int btn_auth_usb_permission = 0x7f0f0024;
        public static int btn_start_upgrade = 0x7f0f0025;
        public static int cloud_icon = 0x7f0f0031;
        public static int function_text = 0x7f0f0037;
        public static int lb_serial_device_list = 0x7f0f003b;
        public static int performance_text = 0x7f0f00a5;
        public static int security_text = 0x7f0f00aa;
        public static int str_step1 = 0x7f0f00ae;
        public static int str_step2 = 0x7f0f00af;
        public static int str_step3 = 0x7f0f00b0;
        public static int txt_chip_code = 0x7f0f00b1;
        public static int txt_chip_fosc = 0x7f0f00b2;
        public static int txt_chip_uid = 0x7f0f00b3;
        public static int txt_fw_version = 0x7f0f00b4;
        public static int txt_mcu_type = 0x7f0f00b5;
        public static int txt_protocol = 0x7f0f00b6;
        public static int txt_upgrade_progress = 0x7f0f00b7;
    }
    public static final class style {
        private style() {}
        public static int Base_Theme_STC8UsartIsp = 0x7f100078;
        public static int PopupMenuAnimation = 0x7f100145;
        public static int Theme_STC8UsartIsp = 0x7f100273;
    }
    public static final class styleable {
        private styleable() {}
        public static int[] IconPanel = { 0x7f030241 };
        public static int IconPanel_isWhite = 0;
        public static int[] SerialDeviceSelector = { 0x7f030266 };
        public static int SerialDeviceSelector_labelText = 0;
    }
    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f120000;
        public static int data_extraction_rules = 0x7f120001;
        public static int device_filter = 0x7f120002;
    }
}
