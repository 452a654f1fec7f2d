package com.quabelia.sdk;

public final class R {
    public static final class anim {
        public static final int mndirectpopupanimation = 2130968576;
    }
    public static final class drawable {
        public static final int facebook_close = 2130837527;
        public static final int facebook_icon = 2130837528;
        public static final int mn_dashboard_bg = 2130837539;
        public static final int mn_direct_button_bc_au = 2130837540;
        public static final int mn_direct_button_bc_ns = 2130837541;
        public static final int mn_direct_button_bc_ou = 2130837542;
        public static final int mn_direct_button_bl_au = 2130837543;
        public static final int mn_direct_button_bl_ns = 2130837544;
        public static final int mn_direct_button_bl_ou = 2130837545;
        public static final int mn_direct_button_br_au = 2130837546;
        public static final int mn_direct_button_br_ns = 2130837547;
        public static final int mn_direct_button_br_ou = 2130837548;
        public static final int mn_direct_button_ml_au = 2130837549;
        public static final int mn_direct_button_ml_ns = 2130837550;
        public static final int mn_direct_button_ml_ou = 2130837551;
        public static final int mn_direct_button_mr_au = 2130837552;
        public static final int mn_direct_button_mr_ns = 2130837553;
        public static final int mn_direct_button_mr_ou = 2130837554;
        public static final int mn_direct_button_tc_au = 2130837555;
        public static final int mn_direct_button_tc_ns = 2130837556;
        public static final int mn_direct_button_tc_ou = 2130837557;
        public static final int mn_direct_button_tl_au = 2130837558;
        public static final int mn_direct_button_tl_ns = 2130837559;
        public static final int mn_direct_button_tl_ou = 2130837560;
        public static final int mn_direct_button_tr_au = 2130837561;
        public static final int mn_direct_button_tr_ns = 2130837562;
        public static final int mn_direct_button_tr_ou = 2130837563;
        public static final int mndirectpopup_avatar_empty = 2130837564;
        public static final int mndirectpopup_l = 2130837565;
        public static final int mndirectpopup_m = 2130837566;
        public static final int mndirectpopup_newhiscore = 2130837567;
        public static final int mndirectpopup_r = 2130837568;
        public static final int mnprogresindicatorhorizontal_arrow_down = 2130837569;
        public static final int mnprogresindicatorhorizontal_arrow_up = 2130837570;
        public static final int mnprogresindicatorhorizontal_bgr_my = 2130837571;
        public static final int mnprogresindicatorhorizontal_bgr_win = 2130837572;
        public static final int mnprogressindicator_sticker_arrow = 2130837573;
        public static final int mnprogressindicator_sticker_avatar = 2130837574;
        public static final int mnprogressindicator_sticker_blue = 2130837575;
        public static final int mnprogressindicator_sticker_green = 2130837576;
        public static final int mnprogressindicator_sticker_red = 2130837577;
    }
    public static final class id {
        public static final int achievement_popup = 2131427433;
        public static final int fillarea = 2131427434;
        public static final int fld_left_avatar = 2131427453;
        public static final int fld_left_user = 2131427452;
        public static final int fld_right_avatar = 2131427458;
        public static final int fld_right_user = 2131427457;
        public static final int highscore_popup = 2131427440;
        public static final int lbl_left_user_name = 2131427454;
        public static final int lbl_left_user_score = 2131427456;
        public static final int lbl_left_user_status = 2131427455;
        public static final int lbl_right_user_name = 2131427459;
        public static final int lbl_right_user_score = 2131427461;
        public static final int lbl_right_user_status = 2131427460;
        public static final int mnbuttonimg = 2131427432;
        public static final int mndirect_popup_icon = 2131427438;
        public static final int mndirect_popup_leftpart = 2131427435;
        public static final int mndirect_popup_rightpart = 2131427436;
        public static final int mndirect_popup_text = 2131427437;
        public static final int mnprogresindicatorhorizontal_layout_bottom = 2131427447;
        public static final int mnprogresindicatorhorizontal_layout_top = 2131427442;
        public static final int mnprogresindicatorhorizontal_my_arrow = 2131427446;
        public static final int mnprogresindicatorhorizontal_my_name = 2131427444;
        public static final int mnprogresindicatorhorizontal_my_number = 2131427443;
        public static final int mnprogresindicatorhorizontal_my_progress = 2131427445;
        public static final int mnprogresindicatorhorizontal_opp_name = 2131427449;
        public static final int mnprogresindicatorhorizontal_opp_number = 2131427448;
        public static final int mnprogresindicatorhorizontal_widget = 2131427441;
        public static final int mnwfview = 2131427431;
        public static final int mnwfview_bg = 2131427430;
        public static final int multiplay_plugin = 2131427451;
        public static final int network_popup = 2131427439;
        public static final int widget_scoreprogressview = 2131427450;
    }
    public static final class layout {
        public static final int mndashboard = 2130903063;
        public static final int mndirectbutton = 2130903064;
        public static final int mninfopanelachievement = 2130903065;
        public static final int mninfopanelevent = 2130903066;
        public static final int mninfopanelhighscore = 2130903067;
        public static final int mninfopanelnetwork = 2130903068;
        public static final int mnscoreprogresshorisontal = 2130903069;
        public static final int mnscoreprogresssidebyside = 2130903070;
    }
    public static final class style {
        public static final int Theme_Dashboard = 2131165184;
        public static final int Theme_Dashboard_Fullscreen = 2131165185;
    }
}
