package com.example.kacar;

public final class R {
    private R() {}

    public static final class attr { public static int maskDrawable = 2130903689;
        private attr() {}
    }
    public static final class color {
        public static int black = 2131034145; public static int blue = 2131034146;
        public static int colorAccent = 2131034160; public static int colorPrimary = 2131034161;
        public static int colorPrimaryDark = 2131034162; public static int dark_gray = 2131034163;
        public static int light_gray = 2131034212; public static int medium_gray = 2131034635;
        public static int orange = 2131034689; public static int purple_500 = 2131034698;
        public static int purple_700 = 2131034699; public static int teal_200 = 2131034713;
        public static int teal_700 = 2131034714; public static int white = 2131034720;
        private color() {}
    }
    public static final class drawable {
        public static int background_logo = 2131165272; public static int bak_img = 2131165273;
        public static int black_end = 2131165274; public static int button_bg = 2131165283;
        public static int circle_black_bg = 2131165284; public static int dialog_background = 2131165290;
        public static int edit_text_background = 2131165291; public static int edittext_bg = 2131165292;
        public static int error_network = 2131165293; public static int gold_button_background = 2131165294;
        public static int ic_add_green = 2131165295; public static int ic_airplane_green = 2131165296;
        public static int ic_announcement = 2131165297; public static int ic_arrow_back = 2131165298;
        public static int ic_bot_avatar = 2131165299; public static int ic_code = 2131165301;
        public static int ic_coming_soon = 2131165302; public static int ic_construction = 2131165303;
        public static int ic_front_white = 2131165304; public static int ic_gold_master = 2131165305;
        public static int ic_gold_master_bak = 2131165306; public static int ic_launcher_background = 2131165308;
        public static int ic_launcher_foreground = 2131165309; public static int ic_lock = 2131165310;
        public static int ic_logout = 2131165311; public static int ic_phone = 2131165319;
        public static int ic_rescue = 2131165320; public static int ic_rescue_bak = 2131165321;
        public static int irregular_mask = 2131165322; public static int logo = 2131165323;
        public static int mask_layer = 2131165332; public static int profile_logo = 2131165366;
        public static int rescue_button_background = 2131165367; public static int rounded_corner_left = 2131165368;
        public static int rounded_corner_right = 2131165369; public static int rounded_white_button = 2131165370;
        public static int scaled_error_network = 2131165371; public static int skip_button_background = 2131165372;
        public static int truck_master = 2131165377; public static int truck_master2 = 2131165378;
        public static int white_button_background = 2131165379;
        private drawable() {}
    }
    public static final class id {
        public static int action_logout = 2131230782; public static int backgroundImage = 2131230808;
        public static int btn_back = 2131230820; public static int btn_login = 2131230821;
        public static int btn_register = 2131230822; public static int btn_reset_password = 2131230823;
        public static int btn_send_code = 2131230824; public static int button_add = 2131230826;
        public static int button_gold_master = 2131230827; public static int button_logout = 2131230828;
        public static int button_rescue = 2131230829; public static int button_send = 2131230830;
        public static int dialog_icon = 2131230886; public static int dialog_message = 2131230887;
        public static int dialog_title = 2131230888; public static int edit_text_message = 2131230912;
        public static int et_confirm_password = 2131230920; public static int et_new_password = 2131230921;
        public static int et_password = 2131230922; public static int et_phone = 2131230923;
        public static int et_username = 2131230924; public static int et_verification_code = 2131230925;
        public static int mask = 2131230994; public static int progress_bar = 2131231090;
        public static int recycler_view = 2131231096; public static int splash_logo = 2131231144;
        public static int textViewBottomTip = 2131231191; public static int textViewNotice = 2131231192;
        public static int text_avatar = 2131231193; public static int text_error = 2131231194;
        public static int text_loading = 2131231198; public static int text_message_body = 2131231199;
        public static int truckImage = 2131231222; public static int tv_forgot_password = 2131231223;
        public static int tv_login = 2131231224; public static int tv_phone_error = 2131231225;
        public static int tv_register = 2131231226; public static int tv_skip = 2131231227;
        private id() {}
    }
    public static final class layout {
        public static int activity_forgot_password = 2131427356; public static int activity_login = 2131427357;
        public static int activity_main = 2131427358; public static int activity_register = 2131427359;
        public static int activity_second = 2131427360; public static int activity_splash = 2131427361;
        public static int dialog_coming_soon = 2131427378; public static int dialog_feature_coming_soon = 2131427379;
        public static int item_message_error = 2131427380; public static int item_message_left = 2131427381;
        public static int item_message_loading = 2131427382; public static int item_message_right = 2131427383;
        private layout() {}
    }
    public static final class menu { public static int menu_main = 2131492866;
        private menu() {}
    }
    public static final class mipmap { public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 2131689500; public static int error_occurred = 2131689510;
        public static int input_hint = 2131689516; public static int network_error = 2131689590;
        public static int send = 2131689597; public static int start_chat = 2131689598;
        public static int thinking = 2131689600; public static int welcome_message = 2131689601;
        private string() {}
    }
    public static final class style {
        public static int AppTheme = 2131755016; public static int Base_Theme_KACAR = 2131755094;
        public static int FullScreenTheme = 2131755283; public static int SplashTheme = 2131755384;
        public static int Theme_KACAR = 2131755544;
        private style() {}
    }
    public static final class styleable {
        public static int MaskedImageView_maskDrawable;
        public static int[] MaskedImageView = {2130903689};
        private styleable() {}
    }
    public static final class xml {
        public static int backup_rules = 2131886080; public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;
        private xml() {}
    }
}
