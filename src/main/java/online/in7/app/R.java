package online.in7.app;

public final class R {
    private R() {}

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131558428;
        public static int view_native_player = 2131558461;
    }

    public static final class id {
        private id() {}

        public static int root = 2131362010;
        public static int progress = 2131362003;
        public static int offline_view = 2131361998;
        public static int offline_title = 2131361997;
        public static int offline_message = 2131361994;
        public static int offline_detail = 2131361993;
        public static int offline_retry = 2131361995;
        public static int offline_settings = 2131361996;
        public static int content = 2131361867;
        public static int fullscreen_container = 2131361937;

        public static int native_play_pause = 2131361968;
        public static int native_controls = 2131361961;
        public static int native_player_container = 2131361969;
        public static int notice_text = 2131361988;
        public static int notice_close = 2131361987;
        public static int notice_bar = 2131361986;

        public static int native_root = 2131361978;
        public static int native_player_view = 2131361970;
        public static int native_gesture_layer = 2131361967;
        public static int native_top_bar = 2131361981;
        public static int native_close = 2131361960;
        public static int native_duration = 2131361962;
        public static int native_position = 2131361971;
        public static int native_seek = 2131361979;
        public static int native_speed = 2131361980;

        public static int native_error = 2131361963;
        public static int native_error_text = 2131361966;
        public static int native_error_retry = 2131361965;
        public static int native_error_close = 2131361964;
        public static int native_brightness_overlay = 2131361959;
        public static int native_volume = 2131361982;
        public static int native_preview = 2131361972;
        public static int native_preview_label = 2131361974;
        public static int native_preview_title = 2131361976;
        public static int native_preview_time = 2131361975;
        public static int native_preview_value = 2131361977;
        public static int native_preview_bar = 2131361973;
    }

    public static final class color {
        private color() {}

        public static int brand_primary = 2131099682;
        public static int brand_primary_dark = 2131099683;
        public static int brand_accent = 2131099681;
        public static int window_bg = 2131099752;
        public static int fullscreen_bg = 2131099709;
        public static int text_primary = 2131099748;
        public static int text_secondary = 2131099749;
        public static int ic_launcher_background = 2131099712;
    }

    public static final class drawable {
        private drawable() {}

        public static int splash_background = 2131230911;
        public static int ic_splash_logo = 2131230897;
        public static int ic_cache_download = 2131230888;
        public static int ic_launcher_background = 2131230895;
        public static int ic_launcher_foreground = 2131230896;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755041;
        public static int action_share_title = 2131755036;
        public static int action_share_text = 2131755035;
        public static int press_back_exit = 2131755176;
        public static int offline_title = 2131755128;
        public static int offline_message = 2131755122;
        public static int offline_detail = 2131755121;
        public static int offline_retry = 2131755126;
        public static int offline_settings = 2131755127;
        public static int offline_title_network = 2131755129;
        public static int offline_title_server = 2131755130;
        public static int offline_message_network = 2131755123;
        public static int offline_message_server = 2131755125;
        public static int offline_message_portal = 2131755124;

        public static int cache_warning_title = 2131755044;
        public static int cache_warning_message = 2131755042;
        public static int cache_warning_ok = 2131755043;
        public static int line_switched_title = 2131755111;
        public static int line_switched_message = 2131755109;
        public static int line_switched_ok = 2131755110;
        public static int maintenance_title = 2131755112;
        public static int maintenance_until = 2131755113;
        public static int update_checking = 2131755188;
        public static int update_downloading = 2131755191;
        public static int update_force_title = 2131755193;
        public static int update_force_message = 2131755192;
        public static int update_title = 2131755198;
        public static int update_message = 2131755195;
        public static int update_now = 2131755196;
        public static int update_still_required = 2131755197;
        public static int update_later = 2131755194;
        public static int update_download_failed = 2131755190;
        public static int update_config_rolled_back = 2131755189;
        public static int update_check_config = 2131755187;
        public static int webview_outdated_title = 2131755202;
        public static int webview_outdated_message = 2131755200;
        public static int webview_outdated_update = 2131755203;
        public static int webview_outdated_continue = 2131755199;
        public static int webview_outdated_never = 2131755201;
        public static int webview_version_unknown = 2131755204;

        public static int switching_line = 2131755183;
        public static int render_crash_message = 2131755178;
        public static int render_crash_exit = 2131755177;
        public static int render_crash_title = 2131755180;
        public static int render_crash_reloaded = 2131755179;
        public static int paywall_need_login_title = 2131755143;
        public static int paywall_pay_failed = 2131755148;
        public static int paywall_pay_cancelled = 2131755147;
        public static int paywall_pay_rejected = 2131755150;
        public static int paywall_pay_network = 2131755149;
        public static int paywall_pay_unknown = 2131755151;
        public static int paywall_paying = 2131755152;
        public static int paywall_confirm_title = 2131755139;
        public static int paywall_confirm_info = 2131755137;
        public static int paywall_confirm_ok = 2131755138;
        public static int paywall_need_login_info = 2131755142;
        public static int paywall_buy_card = 2131755134;
        public static int paywall_point_failed = 2131755153;
        public static int paywall_alipay = 2131755131;
        public static int paywall_points = 2131755156;
        public static int paywall_traffic_info = 2131755157;
        public static int paywall_no_traffic_title = 2131755144;
        public static int paywall_confirm_failed = 2131755136;
        public static int paywall_paid = 2131755146;
        public static int paywall_login = 2131755141;
        public static int paywall_ok = 2131755145;
        public static int paywall_point_lack = 2131755154;
        public static int paywall_cancel = 2131755135;
        public static int paywall_point_paying = 2131755155;
        public static int paywall_failed_title = 2131755140;
        public static int paywall_anonymous_info = 2131755132;
        public static int paywall_anonymous_title = 2131755133;
        public static int toast_camera_permission = 2131755184;
        public static int toast_no_handler = 2131755186;
        public static int toast_download_unsupported = 2131755185;
        public static int player_play = 2131755167;
        public static int player_close = 2131755161;
        public static int player_volume = 2131755172;
        public static int player_position = 2131755168;
        public static int player_progress = 2131755169;
        public static int player_backward = 2131755159;
        public static int player_speed_format = 2131755171;
        public static int player_pause = 2131755166;
        public static int player_error = 2131755162;
        public static int player_error_network = 2131755164;
        public static int player_error_decode = 2131755163;
        public static int player_brightness = 2131755160;
        public static int player_adjusting = 2131755158;
        public static int player_forward = 2131755165;
        public static int player_speed_default = 2131755170;
        public static int file_picker_cancel = 2131755106;
        public static int file_picker_title = 2131755108;
        public static int file_picker_camera_photo = 2131755104;
        public static int file_picker_camera_video = 2131755105;
        public static int file_picker_document = 2131755107;
        public static int prefetch_title = 2131755175;
        public static int prefetch_channel_name = 2131755173;
        public static int prefetch_text = 2131755174;
        public static int notice_close = 2131755120;

        public static int manual_server_title = 2131755119;
        public static int manual_server_hint = 2131755114;
        public static int manual_server_save = 2131755118;
        public static int manual_server_invalid = 2131755116;
        public static int manual_server_hint_toast = 2131755115;
        public static int manual_server_reset = 2131755117;
    }

    public static final class style {
        private style() {}

        public static int Theme_HiForums = 2131820847;
        public static int Theme_HiForums_Splash = 2131820848;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131951616;
        public static int network_security_config = 2131951617;
    }
}
