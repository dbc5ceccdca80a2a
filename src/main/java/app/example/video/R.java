package app.example.video;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_eye = 2131165328;
        public static int seo = 2131165415;
        public static int app_icon = 2131165303;
        public static int logo = 2131165340;
        public static int logo2 = 2131165341;
        public static int ic_money = 2131165333;
        public static int overlay_timer_bg = 2131165414;
        private drawable() {}
    }


    public static final class color {
        public static int seotime_dark = 2131034877;
        public static int seotime_gray = 2131034878;
        public static int seotime_green = 2131034879;
        public static int seotime_red = 2131034880;
        public static int seotime_white = 2131034881;
        private color() {}
    }

    public static final class string {
        public static int app_name = 2131623965;
        public static int search_link_for_view = 2131624151;
        public static int search_link_wait = 2131624152;
        public static int search_video_default = 2131624154;
        public static int start_view = 2131624160;
        public static int stop_view = 2131624162;
        public static int notice_view_started = 2131624141;
        public static int notice_view_not_completed = 2131624140;
        public static int notice_reward_added = 2131624137;
        public static int notice_no_overlay = 2131624134;
        public static int notice_add_google_account = 2131624122;
        public static int notice_allow_accounts = 2131624123;
        public static int notice_check_new_views = 2131624124;
        public static int notice_do_not_leave_view = 2131624125;
        public static int notice_enable_accessibility = 2131624126;
        public static int notice_enable_notification_access = 2131624127;
        public static int notice_enable_notifications_short = 2131624128;
        public static int notice_enable_overlay = 2131624129;
        public static int notice_install_youtube = 2131624130;
        public static int notice_internet_wait = 2131624131;
        public static int notice_loading_video = 2131624132;
        public static int notice_network_error = 2131624133;
        public static int notice_open_link_failed = 2131624135;
        public static int notice_relogin = 2131624136;
        public static int notice_start_video = 2131624138;
        public static int notice_timer_show_failed = 2131624139;
        public static int overlay_ad = 2131624144;
        public static int new_update_available = 2131624121;
        public static int accessibility_service_desc = 2131623963;
        public static int notification_channel_desc = 2131624142;
        public static int gate_overlay_title = 2131624009;
        public static int gate_overlay_text = 2131624008;
        public static int gate_youtube_title = 2131624011;
        public static int gate_youtube_text = 2131624010;
        public static int gate_notification_title = 2131624007;
        public static int gate_notification_text = 2131624006;
        public static int gate_google_account_title = 2131624005;
        public static int gate_google_account_text = 2131624004;
        public static int gate_accounts_title = 2131624003;
        public static int gate_accounts_text = 2131624002;
        public static int gate_accessibility_title = 2131624001;
        public static int gate_accessibility_text = 2131624000;
        public static int btn_perm_settings = 2131623979;
        public static int btn_recheck = 2131623980;
        public static int btn_special_access = 2131623982;
        public static int btn_install_youtube = 2131623977;
        public static int btn_add_account = 2131623975;
        public static int login_title = 2131624019;
        public static int login_hint = 2131624018;
        public static int password_hint = 2131624145;
        public static int btn_login = 2131623978;
        public static int btn_register = 2131623981;
        public static int login_error_generic = 2131624015;
        public static int login_error_network = 2131624016;
        public static int login_error_no_token = 2131624017;
        public static int logout = 2131624020;
        public static int balance_placeholder = 2131623968;
        public static int balance_format = 2131623967;
        public static int earned_today = 2131623994;
        public static int viewed_today = 2131624164;
        public static int online = 2131624143;
        public static int btn_exit = 2131623976;
        public static int success_title = 2131624163;
        private string() {}
    }

    public static final class style {
        public static int Theme_SeoTime = 2131690100;
        private style() {}
    }

    public static final class id {
        public static int loginTitle = 2131230969;
        public static int loginEdit = 2131230968;
        public static int passwordEdit = 2131231079;
        public static int loginButton = 2131230967;
        public static int registerLink = 2131231096;
        public static int logoImage = 2131230970;
        public static int progressBar = 2131231089;
        public static int searchStatusText = 2131231115;
        public static int recheckButton = 2131231094;
        public static int startViewButton = 2131231160;
        public static int stopViewButton = 2131231164;
        public static int authForm = 2131230804;
        public static int titleText = 2131231202;
        public static int userText = 2131231237;
        public static int balanceText = 2131230809;
        public static int actionButton = 2131230768;
        public static int onlineBox = 2131231053;
        public static int logoutButton = 2131230971;
        public static int exitButton = 2131230904;
        public static int onlineIcon = 2131231055;
        public static int onlineCountText = 2131231054;
        public static int updateBannerText = 2131231235;
        public static int updateBannerCard = 2131231234;
        public static int viewButtonsBottomBarrier = 2131231239;
        public static int todayStatsRow = 2131231209;
        public static int todayViewedCard = 2131231210;
        public static int todayViewedIcon = 2131231212;
        public static int todayViewedLabel = 2131231213;
        public static int todayViewedValue = 2131231214;
        public static int todayViewedDate = 2131231211;
        public static int todayEarnedCard = 2131231204;
        public static int todayEarnedIcon = 2131231206;
        public static int todayEarnedLabel = 2131231207;
        public static int todayEarnedValue = 2131231208;
        public static int todayEarnedDate = 2131231205;
        public static int bodyText = 2131230816;
        public static int infoBottomBarrier = 2131230950;
        private id() {}
    }

    public static final class layout {
        public static int activity_gate = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_success = 2131427358;
        private layout() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 2131820544;
        private xml() {}
    }
}
