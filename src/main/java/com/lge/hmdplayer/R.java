package com.lge.hmdplayer;

public final class R {
    public static final class xml {
        public static final int additions = 2130968576;
        public static final int app_info = 2130968577;
        public static final int app_tag = 2130968578;
        public static final int token_sync = 2130968579;
    }

    public static final class style {
        public static final int BaseTheme = 2131230721;
        public static final int CardboardDialogTheme = 2131230720;
        public static final int PlayerTheme = 2131230722;
        public static final int UiButton = 2131230723;
        public static final int subtitle_textview_style = 2131230724;
    }

    public static final class string {
        public static final int STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL = 2131099648;
        public static final int STR_lgeVideoplayer_POPUPAUDIONOTEXISTED_NORMAL = 2131099649;
        public static final int STR_lgeVideoplayer_POPUPAUDIONOTSUPPORT_NORMAL = 2131099650;
        public static final int STR_lgeVideoplayer_POPUPNOTWORKPROPERLY_NORMAL = 2131099651;
        public static final int STR_lgeVideoplayer_POPUPVIDEOBITRATENA_NORMAL = 2131099652;
        public static final int cannot_play_during_call = 2131099653;
        public static final int cannot_play_popup = 2131099654;
        public static final int fast_forward = 2131099673;
        public static final int fast_forward_video = 2131099674;
        public static final int got_it = 2131099661;
        public static final int hall = 2131099662;
        public static final int hmdplayer_app_name = 2131099663;
        public static final int home = 2131099655;
        public static final int mode_2d_original = 2131099681;
        public static final int mode_2d_vr = 2131099682;
        public static final int mode_3d_original = 2131099683;
        public static final int mode_3d_vr = 2131099684;
        public static final int pause = 2131099675;
        public static final int pause_video = 2131099676;
        public static final int place = 2131099656;
        public static final int place_your_phone_into_cardboard = 2131099664;
        public static final int place_your_viewer_into_viewer_format = 2131099665;
        public static final int play = 2131099677;
        public static final int play_video = 2131099678;
        public static final int real3d_lr = 2131099685;
        public static final int real3d_rl = 2131099686;
        public static final int real3d_tb = 2131099687;
        public static final int real_3d_guide = 2131099666;
        public static final int rewind = 2131099679;
        public static final int rewind_video = 2131099680;
        public static final int select_view = 2131099667;
        public static final int sp_connecting_NORMAL = 2131099657;
        public static final int sp_ssp_buffering_NORMAL = 2131099658;
        public static final int switch_viewer_action = 2131099668;
        public static final int switch_viewer_prompt = 2131099669;
        public static final int theater = 2131099659;
        public static final int universe = 2131099670;
        public static final int video_type_not_supported = 2131099660;
        public static final int viewer_configured_dialog_title = 2131099671;
        public static final int viewer_configured_message_format = 2131099672;
    }

    public static final class raw {
        public static final int fbo_fragment_shader = 2131034112;
        public static final int fbo_vertex_shader = 2131034113;
        public static final int fragment_shader = 2131034114;
        public static final int fragment_shader_mesh = 2131034115;
        public static final int fragment_shader_progress = 2131034116;
        public static final int screen_fragment_shader = 2131034117;
        public static final int screen_vertex_shader = 2131034118;
        public static final int theme_fragment_shader = 2131034119;
        public static final int theme_vertex_shader = 2131034120;
        public static final int vertex_shader = 2131034121;
        public static final int vertex_shader_mesh = 2131034122;
        public static final int vertex_shader_progress = 2131034123;
        public static final int vr_remote_back = 2131034124;
        public static final int vr_remote_ok = 2131034125;
    }

    public static final class layout {
        public static final int back_button = 2130903040;
        public static final int layout_loading_view = 2130903041;
        public static final int layout_toast = 2130903042;
        public static final int mediaview3d = 2130903043;
        public static final int transition_view = 2130903044;
        public static final int ui_layer = 2130903045;
        public static final int ui_layer_with_portrait_support = 2130903046;
    }

    public static final class integer {
        public static final int subtitle_normal = 2131361792;
    }

    public static final class id {
        public static final int back_button = 2131427336;
        public static final int divider = 2131427342;
        public static final int glSurfaceView = 2131427333;
        public static final int loading_image_view = 2131427328;
        public static final int root_layout = 2131427330;
        public static final int subtitle_mediaview3d_container = 2131427331;
        public static final int subtitle_text = 2131427332;
        public static final int toast_message = 2131427329;
        public static final int transition_bottom_frame = 2131427340;
        public static final int transition_frame = 2131427335;
        public static final int transition_icon = 2131427338;
        public static final int transition_question_text = 2131427341;
        public static final int transition_switch_action = 2131427343;
        public static final int transition_text = 2131427339;
        public static final int transition_top_frame = 2131427337;
        public static final int ui_alignment_marker = 2131427345;
        public static final int ui_back_button = 2131427344;
        public static final int ui_settings_icon = 2131427346;
        public static final int uiroot = 2131427334;
    }

    public static final class drawable {
        public static final int bg_notification_card = 2130837504;
        public static final int bg_sub_video_3d = 2130837505;
        public static final int btn_circle_outline = 2130837506;
        public static final int btn_square_outline = 2130837507;
        public static final int btn_sub_setting_outline = 2130837508;
        public static final int btn_video_2d_360_normal = 2130837509;
        public static final int btn_video_2d_360_pressed = 2130837510;
        public static final int btn_video_2d_original_normal = 2130837511;
        public static final int btn_video_2d_original_pressed = 2130837512;
        public static final int btn_video_3d_360_normal = 2130837513;
        public static final int btn_video_3d_360_pressed = 2130837514;
        public static final int btn_video_3d_left_right_normal = 2130837515;
        public static final int btn_video_3d_left_right_pressed = 2130837516;
        public static final int btn_video_3d_original_normal = 2130837517;
        public static final int btn_video_3d_original_pressed = 2130837518;
        public static final int btn_video_3d_top_down_normal = 2130837519;
        public static final int btn_video_3d_top_down_pressed = 2130837520;
        public static final int btn_video_home_bt_nor = 2130837521;
        public static final int btn_video_home_bt_sel = 2130837522;
        public static final int btn_video_home_ht_nor = 2130837523;
        public static final int btn_video_home_ht_sel = 2130837524;
        public static final int btn_video_home_myplanet_nor = 2130837525;
        public static final int btn_video_home_myplanet_sel = 2130837526;
        public static final int btn_video_home_theater_nor = 2130837527;
        public static final int btn_video_home_theater_sel = 2130837528;
        public static final int btn_video_next_normal = 2130837529;
        public static final int btn_video_pause_normal = 2130837530;
        public static final int btn_video_play_normal = 2130837531;
        public static final int btn_video_previous_normal = 2130837532;
        public static final int btn_video_setting_normal = 2130837533;
        public static final int btn_video_theme_normal = 2130837534;
        public static final int cursor = 2130837535;
        public static final int cursor_action = 2130837536;
        public static final int hmd_vr_video = 2130837537;
        public static final int home_theater_bottom = 2130837538;
        public static final int home_theater_far = 2130837539;
        public static final int home_theater_left = 2130837540;
        public static final int home_theater_near = 2130837541;
        public static final int home_theater_right = 2130837542;
        public static final int home_theater_top = 2130837543;
        public static final int ic_settings_48dp = 2130837544;
        public static final int ic_t_bt = 2130837545;
        public static final int ic_t_headphone = 2130837546;
        public static final int ic_t_headphone_off = 2130837547;
        public static final int ic_t_sound = 2130837548;
        public static final int ic_t_sound_off = 2130837549;
        public static final int ic_video_streaming_loading = 2130837550;
        public static final int loading_progress = 2130837551;
        public static final int planet_theater_bottom = 2130837552;
        public static final int planet_theater_far = 2130837553;
        public static final int planet_theater_left = 2130837554;
        public static final int planet_theater_near = 2130837555;
        public static final int planet_theater_right = 2130837556;
        public static final int planet_theater_top = 2130837557;
        public static final int quantum_ic_arrow_back_white_24 = 2130837558;
        public static final int quantum_ic_arrow_downward_white_24 = 2130837559;
        public static final int quantum_ic_arrow_upward_white_24 = 2130837560;
        public static final int quantum_ic_settings_white_24 = 2130837561;
        public static final int simple_screen_bottom = 2130837562;
        public static final int simple_screen_far = 2130837563;
        public static final int simple_screen_left = 2130837564;
        public static final int simple_screen_near = 2130837565;
        public static final int simple_screen_right = 2130837566;
        public static final int simple_screen_top = 2130837567;
        public static final int theater_bottom = 2130837568;
        public static final int theater_far = 2130837569;
        public static final int theater_left = 2130837570;
        public static final int theater_near = 2130837571;
        public static final int theater_right = 2130837572;
        public static final int theater_top = 2130837573;
        public static final int transition = 2130837574;
    }

    public static final class dimen {
        public static final int alignment_marker_margin = 2131165185;
        public static final int alignment_marker_thickness = 2131165186;
        public static final int toast_height = 2131165187;
        public static final int toast_margin_bottom = 2131165188;
        public static final int toast_margin_start = 2131165189;
        public static final int toast_text_size = 2131165190;
        public static final int toast_width = 2131165191;
        public static final int transition_bottom_bar_height = 2131165184;
    }

    public static final class color {
        public static final int alignment_marker_color = 2131296256;
        public static final int color_text_black = 2131296257;
        public static final int color_text_white = 2131296258;
        public static final int color_view_mode_text_selected = 2131296259;
    }

    public static final class attr {
    }
}
