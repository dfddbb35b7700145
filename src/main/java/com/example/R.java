package com.example;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 0x7f040002;

    public static int dentigo_base = 0x7f040010;

    public static int dentigo_ink = 0x7f040011;

    public static int dentigo_primary = 0x7f040012;

    public static int dentigo_primary_dark = 0x7f040013;

    public static int dentigo_primary_light = 0x7f040014;

    public static int dentigo_surface = 0x7f040015;

    public static int white = 0x7f04001a;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_dentigo_launcher = 0x7f06001d;

    public static int ic_dentigo_launcher_round_sad = 0x7f06001e;

    public static int ic_dentigo_launcher_sad = 0x7f06001f;

    public static int ic_launcher_background = 0x7f060020;

    public static int ic_launcher_foreground = 0x7f060021;

    public static int ic_launcher_foreground_img = 0x7f060022;

    public static int ic_notification = 0x7f060023;

    public static int splash_brand = 0x7f060032;

    public static int splash_brand_icon = 0x7f060033;

    public static int splash_brand_lockup = 0x7f060034;

    public static int splash_empty_icon = 0x7f060035;

    public static int splash_eye_left = 0x7f060036;

    public static int splash_eye_right = 0x7f060037;

    public static int splash_mascot = 0x7f060038;

    public static int splash_screen = 0x7f060039;

    public static int splash_screen_body = 0x7f06003a;

    public static int widget_background = 0x7f06003b;

    public static int widget_bg_gradient = 0x7f06003c;

    public static int widget_check = 0x7f06003d;

    public static int widget_check_blue = 0x7f06003e;

    public static int widget_check_white = 0x7f06003f;

    public static int widget_day_done = 0x7f060040;

    public static int widget_day_done_blue = 0x7f060041;

    public static int widget_day_empty = 0x7f060042;

    public static int widget_day_empty_blue = 0x7f060043;

    public static int widget_day_today = 0x7f060044;

    public static int widget_day_today_blue = 0x7f060045;

    public static int widget_flame_white = 0x7f060046;

    public static int widget_mascot = 0x7f060047;

    public static int widget_mascot_crying = 0x7f060048;

    public static int widget_mascot_crying_border = 0x7f060049;

    public static int widget_streak_flame = 0x7f06004a;
  }

  public static final class font {
    private font() {}

    public static int abar_black = 0x7f070000;

    public static int abar_bold = 0x7f070001;

    public static int abar_extrabold = 0x7f070002;

    public static int abar_medium = 0x7f070003;

    public static int abar_regular = 0x7f070004;

    public static int abar_semibold = 0x7f070005;

    public static int nunito_black = 0x7f070006;

    public static int nunito_bold = 0x7f070007;

    public static int nunito_extrabold = 0x7f070008;

    public static int nunito_medium = 0x7f070009;

    public static int nunito_regular = 0x7f07000a;

    public static int nunito_semibold = 0x7f07000b;
  }

  public static final class id {
    private id() {}

    public static int day0_check = 0x7f080030;

    public static int day0_circle = 0x7f080031;

    public static int day0_label = 0x7f080032;

    public static int day1_check = 0x7f080033;

    public static int day1_circle = 0x7f080034;

    public static int day1_label = 0x7f080035;

    public static int day2_check = 0x7f080036;

    public static int day2_circle = 0x7f080037;

    public static int day2_label = 0x7f080038;

    public static int day3_check = 0x7f080039;

    public static int day3_circle = 0x7f08003a;

    public static int day3_label = 0x7f08003b;

    public static int day4_check = 0x7f08003c;

    public static int day4_circle = 0x7f08003d;

    public static int day4_label = 0x7f08003e;

    public static int day5_check = 0x7f08003f;

    public static int day5_circle = 0x7f080040;

    public static int day5_label = 0x7f080041;

    public static int day6_check = 0x7f080042;

    public static int day6_circle = 0x7f080043;

    public static int day6_label = 0x7f080044;

    public static int widget_mascot = 0x7f08007c;

    public static int widget_root = 0x7f08007d;

    public static int widget_status = 0x7f08007e;

    public static int widget_streak_count = 0x7f08007f;
  }

  public static final class layout {
    private layout() {}

    public static int widget_streak = 0x7f0a000a;

    public static int widget_streak_preview = 0x7f0a000b;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;

    public static int ic_launcher_round = 0x7f0b0001;

    public static int ic_launcher_round_sad = 0x7f0b0002;

    public static int ic_launcher_sad = 0x7f0b0003;

    public static int ic_launcher_sad_round = 0x7f0b0004;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d0001;

    public static int back_exit_hint = 0x7f0d0002;

    public static int exit_app = 0x7f0d0021;

    public static int exit_dialog_message = 0x7f0d0022;

    public static int exit_dialog_title = 0x7f0d0023;

    public static int gcm_defaultSenderId = 0x7f0d0025;

    public static int google_api_key = 0x7f0d0026;

    public static int google_app_id = 0x7f0d0027;

    public static int google_crash_reporting_api_key = 0x7f0d0028;

    public static int google_storage_bucket = 0x7f0d0029;

    public static int loading_text = 0x7f0d002c;

    public static int no = 0x7f0d0067;

    public static int notif_achievement_body = 0x7f0d0069;

    public static int notif_achievement_title = 0x7f0d006a;

    public static int notif_admin_purchase_body = 0x7f0d006b;

    public static int notif_admin_purchase_title = 0x7f0d006c;

    public static int notif_channel_achievement_desc = 0x7f0d006d;

    public static int notif_channel_achievement_name = 0x7f0d006e;

    public static int notif_channel_admin_purchase_desc = 0x7f0d006f;

    public static int notif_channel_admin_purchase_name = 0x7f0d0070;

    public static int notif_channel_comeback_desc = 0x7f0d0071;

    public static int notif_channel_comeback_name = 0x7f0d0072;

    public static int notif_channel_daily_goal_desc = 0x7f0d0073;

    public static int notif_channel_daily_goal_name = 0x7f0d0074;

    public static int notif_channel_general_desc = 0x7f0d0075;

    public static int notif_channel_general_name = 0x7f0d0076;

    public static int notif_channel_hearts_desc = 0x7f0d0077;

    public static int notif_channel_hearts_name = 0x7f0d0078;

    public static int notif_channel_leaderboard_desc = 0x7f0d0079;

    public static int notif_channel_leaderboard_name = 0x7f0d007a;

    public static int notif_channel_practice_desc = 0x7f0d007b;

    public static int notif_channel_practice_name = 0x7f0d007c;

    public static int notif_channel_streak_desc = 0x7f0d007d;

    public static int notif_channel_streak_name = 0x7f0d007e;

    public static int notif_channel_streak_save_desc = 0x7f0d007f;

    public static int notif_channel_streak_save_name = 0x7f0d0080;

    public static int notif_comeback_body = 0x7f0d0081;

    public static int notif_comeback_title = 0x7f0d0082;

    public static int notif_daily_goal_body = 0x7f0d0083;

    public static int notif_daily_goal_title = 0x7f0d0084;

    public static int notif_general_body = 0x7f0d0085;

    public static int notif_hearts_full_body = 0x7f0d0086;

    public static int notif_hearts_full_title = 0x7f0d0087;

    public static int notif_leaderboard_body = 0x7f0d0088;

    public static int notif_leaderboard_title = 0x7f0d0089;

    public static int notif_practice_body = 0x7f0d008a;

    public static int notif_practice_title = 0x7f0d008b;

    public static int notif_streak_milestone_body = 0x7f0d008c;

    public static int notif_streak_milestone_title = 0x7f0d008d;

    public static int notif_streak_save_body = 0x7f0d008e;

    public static int notif_streak_save_title = 0x7f0d008f;

    public static int notification_primer_allow = 0x7f0d0090;

    public static int notification_primer_message = 0x7f0d0091;

    public static int notification_primer_title = 0x7f0d0092;

    public static int offline_body = 0x7f0d0093;

    public static int offline_retrying = 0x7f0d0094;

    public static int offline_slow_body = 0x7f0d0095;

    public static int offline_title = 0x7f0d0096;

    public static int primer_later = 0x7f0d0097;

    public static int project_id = 0x7f0d0098;

    public static int retry_btn = 0x7f0d009b;

    public static int stay_in_app = 0x7f0d00a1;

    public static int widget_primer_add = 0x7f0d00a7;

    public static int widget_primer_message = 0x7f0d00a8;

    public static int widget_primer_title = 0x7f0d00a9;

    public static int widget_streak_days = 0x7f0d00aa;

    public static int widget_streak_days_format = 0x7f0d00ab;

    public static int widget_streak_description = 0x7f0d00ac;

    public static int widget_streak_done_today = 0x7f0d00ad;

    public static int widget_streak_login_hint = 0x7f0d00ae;

    public static int widget_streak_missed = 0x7f0d00af;

    public static int widget_streak_need_today = 0x7f0d00b0;

    public static int widget_streak_prompt = 0x7f0d00b1;

    public static int widget_streak_title = 0x7f0d00b2;

    public static int yes = 0x7f0d00b3;
  }

  public static final class style {
    private style() {}

    public static int Theme_MyApplication = 0x7f0e0011;

    public static int Theme_MyApplication_Splash = 0x7f0e0012;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 0x7f100000;

    public static int data_extraction_rules = 0x7f100001;

    public static int file_paths = 0x7f100002;

    public static int widget_streak_info = 0x7f100003;
  }
}
