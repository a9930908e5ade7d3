package com.tordevia.core;

public final class R {
    public static final class anim {
        public static final int activity_left_in = 2130968578;
        public static final int activity_left_out = 2130968579;
        public static final int dialog_push_up_in = 2130968580;
        public static final int dialog_push_up_out = 2130968581;
    }
    public static final class attr {
        public static final int Style_LoadMoreButton = 2130771968;
        public static final int breadCrumbShortTitle = 2130771974;
        public static final int breadCrumbTitle = 2130771973;
        public static final int fragment = 2130771976;
        public static final int icon = 2130771975;
        public static final int include_title = 2130771969;
        public static final int id = 2130771970;
        public static final int title = 2130771971;
        public static final int summary = 2130771972;
        public static final int preferenceRes = 2130771977;
    }
    public static final class color {
        public static final int transparent = 2131099648;
        public static final int black = 2131099652;
        public static final int darkgray = 2131099651;
        public static final int red = 2131099653;
        public static final int green = 2131099654;
        public static final int lightgray = 2131099655;
        public static final int white = 2131099656;
        public static final int yellow = 2131099657;
        public static final int blue = 2131099658;
        public static final int gray = 2131099659;
        public static final int magenta = 2131099660;
        public static final int cyan = 2131099661;
    }
    public static final class drawable {
        public static final int bar_progress = 2130837519;
        public static final int divider_horizontal_timeline = 2130837549;
        public static final int ic_launcher = 2130837550;
        public static final int ic_pulltorefresh_arrow = 2130837551;
        public static final int toast_frame = 2130837632;
        public static final int umeng_common_gradient_green = 2130837633;
        public static final int umeng_common_gradient_orange = 2130837634;
        public static final int umeng_common_gradient_red = 2130837635;
    }
    public static final class id {
        public static final int head_contentLayout = 2131296366;
        public static final int head_arrowImageView = 2131296367;
        public static final int head_progressBar = 2131296368;
        public static final int head_tipsTextView = 2131296369;
        public static final int head_lastUpdatedTextView = 2131296370;
        public static final int umeng_common_app = 2131296371;
        public static final int umeng_common_appIcon = 2131296372;
        public static final int umeng_common_progress_text = 2131296373;
        public static final int umeng_common_notification_controller = 2131296374;
        public static final int umeng_common_rich_notification_continue = 2131296375;
        public static final int umeng_common_rich_notification_cancel = 2131296376;
        public static final int umeng_common_notification = 2131296377;
        public static final int umeng_common_title = 2131296378;
        public static final int umeng_common_description = 2131296379;
        public static final int umeng_common_progress_bar = 2131296380;
        public static final int loading = 2131296256;
        public static final int nodata = 2131296257;
        public static final int titleText = 2131296258;
        public static final int titleLeft = 2131296259;
        public static final int titleRight = 2131296260;
        public static final int refresh_list_footer_text = 2131296363;
        public static final int refresh_list_footer_progressbar = 2131296364;
        public static final int loading_tips = 2131296365;
        public static final int root_container = 2131296278;
        public static final int viewpager = 2131296279;
    }
    public static final class layout {
        public static final int activity_single_fragment = 2130903050;
        public static final int activity_single_viewpager = 2130903051;
        public static final int include_listview = 2130903080;
        public static final int include_listview_pull = 2130903081;
        public static final int include_list_footer = 2130903079;
        public static final int include_loading = 2130903082;
        public static final int include_progressbar = 2130903083;
        public static final int pull_to_refresh_header = 2130903087;
        public static final int umeng_common_download_notification = 2130903088;
    }
    public static final class string {
        public static final int loading_tips = 2131165197;
        public static final int nodata = 2131165198;
        public static final int loading = 2131165199;
        public static final int imageview_content_description = 2131165200;
        public static final int footer_more = 2131165201;
        public static final int footer_loading = 2131165202;
        public static final int dialog_exit = 2131165203;
        public static final int dialog_yes = 2131165204;
        public static final int dialog_no = 2131165205;
        public static final int dialog_send = 2131165206;
        public static final int dialog_select = 2131165207;
        public static final int dialog_copy = 2131165208;
        public static final int dialog_delete = 2131165209;
        public static final int dialog_delete_confirm = 2131165210;
        public static final int action_new = 2131165211;
        public static final int action_update = 2131165212;
        public static final int action_delete = 2131165213;
        public static final int action_share = 2131165214;
        public static final int action_open = 2131165215;
        public static final int action_copy = 2131165216;
        public static final int action_paste = 2131165217;
        public static final int action_cancel = 2131165218;
        public static final int action_save = 2131165219;
        public static final int action_back = 2131165220;
        public static final int action_refresh = 2131165221;
        public static final int action_download = 2131165222;
        public static final int setting_about = 2131165223;
        public static final int setting_feedback = 2131165224;
        public static final int setting_version = 2131165225;
        public static final int version_isnew = 2131165226;
        public static final int maybe_know_load_failed = 2131165227;
        public static final int checknetwork = 2131165228;
        public static final int relation_unfollow = 2131165229;
        public static final int relation_follow_fans = 2131165230;
        public static final int relation_follow = 2131165231;
        public static final int relation_follow_nothing = 2131165232;
        public static final int relation_fans = 2131165233;
        public static final int relation_fans_nothing = 2131165234;
        public static final int relation_friends = 2131165235;
        public static final int relation_friends_nothing = 2131165236;
        public static final int relation_search = 2131165237;
        public static final int relation_follow_cancel_confirm = 2131165238;
        public static final int profile_name = 2131165239;
        public static final int profile_nickname = 2131165240;
        public static final int profile_gender = 2131165241;
        public static final int profile_phone = 2131165242;
        public static final int profile_email = 2131165243;
        public static final int profile_birthday = 2131165244;
        public static final int profile_profession = 2131165245;
        public static final int profile_company = 2131165246;
        public static final int profile_school = 2131165247;
        public static final int update_hint = 2131165248;
        public static final int update_ok = 2131165249;
        public static final int update_faild = 2131165250;
        public static final int capture_title = 2131165251;
        public static final int capture_faild = 2131165252;
        public static final int ringtone_silent = 2131165253;
        public static final int umeng_common_action_info_exist = 2131165254;
        public static final int umeng_common_info_interrupt = 2131165255;
        public static final int umeng_common_action_pause = 2131165256;
        public static final int umeng_common_action_continue = 2131165257;
        public static final int umeng_common_action_cancel = 2131165258;
        public static final int umeng_common_download_notification_prefix = 2131165259;
        public static final int umeng_common_network_break_alert = 2131165260;
        public static final int umeng_common_download_failed = 2131165261;
        public static final int UMBreak_Network = 2131165262;
        public static final int UMUpdateTitle = 2131165263;
        public static final int UMNewVersion = 2131165264;
        public static final int UMUpdateContent = 2131165265;
        public static final int UMUpdateSize = 2131165266;
        public static final int UMTargetSize = 2131165267;
        public static final int UMGprsCondition = 2131165268;
        public static final int UMUpdateNow = 2131165269;
        public static final int UMAppUpdate = 2131165270;
        public static final int UMNotNow = 2131165271;
        public static final int UMToast_IsUpdating = 2131165272;
        public static final int UMDialog_InstallAPK = 2131165273;
    }
    public static final class style {
        public static final int AppBaseTheme = 2131230722;
        public static final int AppTheme = 2131230723;
    }
    public static final class styleable {
        public static final int[] PreferenceHeader = {
            0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
            0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009
        };
        public static final int PreferenceHeader_breadCrumbShortTitle = 4;
        public static final int PreferenceHeader_breadCrumbTitle = 3;
        public static final int PreferenceHeader_fragment = 6;
        public static final int PreferenceHeader_icon = 5;
        public static final int PreferenceHeader_id = 0;
        public static final int PreferenceHeader_preferenceRes = 7;
        public static final int PreferenceHeader_summary = 2;
        public static final int PreferenceHeader_title = 1;
    }
}
