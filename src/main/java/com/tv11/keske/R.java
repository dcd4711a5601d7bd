package com.tv11.keske;

public final class R {
    
    public static final class drawable {
        public static int ic_launcher = 2131230901;
        public static int ic_launcher_background = 2131230902;
        public static int splash = 2131230919;
        public static int tvelleflogo = 2131230925;
        public static int gradient_overlay = 2131230894;
        public static int button_background = 2131230808;
        public static int button_selector = 2131230809;
        public static int edittext_background = 2131230814;
        public static int card_focus_selector = 2131230810;
        public static int card_selector = 2131230811;
        public static int ic_launcher_foreground = 2131230903;
        public static int logo = 2131230905;
        public static int thumbnail_placeholder = 2131230922;
        public static int thumbnail_error = 2131230921;

        private drawable() {}
    }
    
    public static final class layout {
        public static int activity_main = 2131558431;
        public static int activity_home = 2131558429;
        public static int activity_home_native = 2131558430;
        public static int activity_real_login_native = 2131558433;
        public static int activity_real_program_native = 2131558434;
        public static int activity_real_video_selection_native = 2131558435;
        public static int item_video_card = 2131558454;
        public static int program_card = 2131558471;
        public static int item_program_card = 2131558453;
        public static int activity_native_video = 2131558432;
        public static int activity_exoplayer = 2131558428;
        public static int card_selector = 2131558438;

        private layout() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 2131623938;
        public static int ic_launcher_round = 2131623940;
        public static int ic_banner = 2131623936;
        public static int ic_launcher_foreground = 2131623939;
        public static int ic_banner_foreground = 2131623937;

        private mipmap() {}
    }
    
    public static final class id {
        public static int player_view = 2131361982;
        public static int player_root = 2131361981;
        public static int live_button = 2131361960;
        public static int logo_image = 2131361963;
        public static int vip_status_text = 2131362071;
        public static int vip_button = 2131362070;
        public static int programs_recycler = 2131361989;
        public static int email_input = 2131361880;
        public static int password_input = 2131361980;
        public static int login_button = 2131361962;
        public static int progress_bar = 2131361990;
        public static int loading_progress = 2131361961;
        public static int error_message = 2131361883;
        public static int program_card = 2131361984;
        public static int program_image = 2131361987;
        public static int program_title = 2131361988;
        public static int program_episodes = 2131361985;
        public static int program_icon = 2131361986;
        public static int videos_recycler = 2131362065;
        public static int video_thumbnail = 2131362063;
        public static int video_title = 2131362064;
        public static int video_season = 2131362062;
        public static int video_icon = 2131362061;
        public static int native_video_view = 2131361969;

        private id() {}
    }
    
    public static final class string {
        public static int app_name = 2131755036;
        public static int custom_url_scheme = 2131755044;
        public static int package_name = 2131755099;
        public static int title_activity_main = 2131755102;

        private string() {}
    }
    
    public static final class color {
        public static int ic_launcher_background = 2131099717;
        public static int ic_banner_background = 2131099716;

        private color() {}
    }
    
    public static final class style {
        public static int AppTheme = 2131820549;
        public static int AppTheme_NoActionBarLaunch = 2131820551;

        private style() {}
    }
    
    public static final class xml {
        public static int network_security_config = 2131951618;
        public static int file_paths = 2131951617;
        public static int config = 2131951616;

        private xml() {}
    }
    
    private R() {} // Prevent instantiation
}
