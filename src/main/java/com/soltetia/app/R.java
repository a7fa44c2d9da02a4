package com.soltetia.app;

public final class R {
  private R() {}

  public static final class color {
    public static int widget_accent = 0x7f050066;
    public static int widget_border = 0x7f050067;
    public static int widget_surface = 0x7f050068;
    public static int widget_text_muted = 0x7f050069;
    public static int widget_text_primary = 0x7f05006a;
    public static int widget_track = 0x7f05006b;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070072;
    public static int ic_launcher_foreground = 0x7f070073;
    public static int ic_notification_soltetia = 0x7f070074;
    public static int widget_bg = 0x7f070085;
    public static int widget_progress_bar = 0x7f070086;

    private drawable() {}
  }

  public static final class layout {
    public static int widget_soltetia = 0x7f0b002a;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;

    private mipmap() {}
  }

  public static final class id {
    public static int widget_brand = 0x7f0800c4;
    public static int widget_empty = 0x7f0800c5;
    public static int widget_meta_1 = 0x7f0800c6;
    public static int widget_meta_2 = 0x7f0800c7;
    public static int widget_meta_3 = 0x7f0800c8;
    public static int widget_progress_1 = 0x7f0800c9;
    public static int widget_progress_2 = 0x7f0800ca;
    public static int widget_progress_3 = 0x7f0800cb;
    public static int widget_root = 0x7f0800cc;
    public static int widget_slot_1 = 0x7f0800cd;
    public static int widget_slot_2 = 0x7f0800ce;
    public static int widget_slot_3 = 0x7f0800cf;
    public static int widget_summary = 0x7f0800d0;
    public static int widget_title_1 = 0x7f0800d1;
    public static int widget_title_2 = 0x7f0800d2;
    public static int widget_title_3 = 0x7f0800d3;

    private id() {}
  }

  public static final class string {
    public static int action_archive = 0x7f0e001b;
    public static int archive_confirm_title = 0x7f0e0033;
    public static int archive_confirm_body = 0x7f0e0032;
    public static int action_cancel = 0x7f0e001c;
    public static int action_complete_day = 0x7f0e001d;
    public static int action_edit = 0x7f0e001e;
    public static int action_freeze_streak = 0x7f0e001f;
    public static int action_new_habit = 0x7f0e0020;
    public static int action_start_timer = 0x7f0e0023;
    public static int action_stats = 0x7f0e0024;
    public static int action_unarchive = 0x7f0e0025;
    public static int app_name = 0x7f0e0031;
    public static int intensity_time = 0x7f0e0080;
    public static int auth_email_label = 0x7f0e0038;
    public static int auth_forgot_link = 0x7f0e0039;
    public static int auth_forgot_title = 0x7f0e003a;
    public static int auth_language_question = 0x7f0e003b;
    public static int auth_login_title = 0x7f0e003c;
    public static int auth_name_label = 0x7f0e003d;
    public static int auth_password_label = 0x7f0e003e;
    public static int auth_register_title = 0x7f0e003f;
    public static int auth_submit_login = 0x7f0e0040;
    public static int auth_submit_register = 0x7f0e0041;
    public static int auth_switch_to_login = 0x7f0e0042;
    public static int auth_switch_to_register = 0x7f0e0043;
    public static int best_streak_label = 0x7f0e0044;
    public static int widget_empty = 0x7f0e0136;
    public static int widget_description = 0x7f0e0135;
    public static int watch_rewarded_video = 0x7f0e0134;
    public static int save_habit = 0x7f0e00f6;
    public static int reminder_test_scheduled = 0x7f0e00f2;
    public static int reminder_test_btn = 0x7f0e00f1;
    public static int reminder_time_label = 0x7f0e00f3;
    public static int reminder_toggle_label = 0x7f0e00f4;
    public static int reminder_card_title = 0x7f0e00ec;
    public static int reminder_section_title = 0x7f0e00f0;
    public static int celebration_goal_reached = 0x7f0e004c;
    public static int consolidation_title = 0x7f0e0062;
    public static int consolidation_progress = 0x7f0e0061;
    public static int consolidation_unlocked = 0x7f0e0063;
    public static int freq_daily = 0x7f0e0073;
    public static int freq_specific_days = 0x7f0e0074;
    public static int freq_times_per_week = 0x7f0e0075;
    public static int detail_daily_achievement_date_title = 0x7f0e006a;
    public static int detail_daily_achievement_title = 0x7f0e006b;
    public static int detail_save_log = 0x7f0e006c;
    public static int detail_timer_logged = 0x7f0e006f;
    public static int goal_completed_badge = 0x7f0e0077;
    public static int home_empty_body = 0x7f0e0078;
    public static int home_empty_title = 0x7f0e0079;
    public static int home_title = 0x7f0e007c;
    public static int intensity_quantity = 0x7f0e007f;
    public static int manual_edit_dialog_title = 0x7f0e00bd;
    public static int onboarding_pillar_21d = 0x7f0e00c3;
    public static int pillar_desire_hint = 0x7f0e00dc;
    public static int pillar_desire_label = 0x7f0e00dd;
    public static int pillar_frequency_label = 0x7f0e00de;
    public static int pillar_habit_hint = 0x7f0e00df;
    public static int pillar_habit_label = 0x7f0e00e0;
    public static int pillar_intensity_label = 0x7f0e00e1;
    public static int reminder_channel_name = 0x7f0e00ed;
    public static int settings_title = 0x7f0e010c;
    public static int settings_legal_title = 0x7f0e0102;
    public static int settings_account = 0x7f0e00f9;
    public static int settings_data_title = 0x7f0e00fb;
    public static int settings_language = 0x7f0e0101;
    public static int settings_replay_onboarding = 0x7f0e0105;
    public static int settings_logout = 0x7f0e0103;
    public static int settings_sync_now = 0x7f0e010a;
    public static int settings_export_csv = 0x7f0e00fd;
    public static int settings_export_json = 0x7f0e00ff;
    public static int settings_export_error = 0x7f0e00fe;
    public static int settings_export_success = 0x7f0e0100;
    public static int status_frozen = 0x7f0e0117;
    public static int streak_protection_title = 0x7f0e011a;
    public static int streak_protection_body = 0x7f0e0119;
    public static int streak_label = 0x7f0e0118;
    public static int unit_label = 0x7f0e0133;
    public static int target_quantity_label = 0x7f0e0120;
    public static int target_minutes_label = 0x7f0e011f;
    public static int editor_title_new = 0x7f0e0072;
    public static int editor_title_edit = 0x7f0e0071;
    public static int sync_success = 0x7f0e011d;
    public static int detail_saved_offline = 0x7f0e006d;
    public static int detail_saved_synced = 0x7f0e006e;
    public static int home_subtitle_synced = 0x7f0e007b;
    public static int home_subtitle_offline = 0x7f0e007a;
    public static int plan_lifetime_cta = 0x7f0e00e3;
    public static int plan_lifetime_badge = 0x7f0e00e2;
    public static int plan_lifetime_subtitle = 0x7f0e00e4;
    public static int plan_yearly_badge = 0x7f0e00e9;
    public static int plan_monthly_cta = 0x7f0e00e7;
    public static int paywall_title = 0x7f0e00db;
    public static int paywall_subtitle = 0x7f0e00da;
    public static int paywall_play_unavailable = 0x7f0e00d9;
    public static int plan_monthly = 0x7f0e00e6;
    public static int plan_yearly = 0x7f0e00e8;
    public static int archived_habits_title = 0x7f0e0034;
    public static int archived_history_title = 0x7f0e0037;
    public static int settings_section_appearance = 0x7f0e0107;
    public static int settings_section_history = 0x7f0e0108;
    public static int settings_archived_history_subtitle = 0x7f0e00fa;
    public static int settings_section_pro_legal = 0x7f0e0109;
    public static int settings_privacy_policy = 0x7f0e0104;
    public static int settings_terms_service = 0x7f0e010b;
    public static int ad_gate_first_log_title = 0x7f0e0029;
    public static int ad_gate_first_log_body = 0x7f0e0028;
    public static int go_pro_cta = 0x7f0e0076;
    public static int lang_english = 0x7f0e0081;
    public static int stats_weekly_trend = 0x7f0e0115;
    public static int plan_lifetime_title = 0x7f0e00e5;
    public static int lang_spanish = 0x7f0e0083;
    public static int restore_purchases = 0x7f0e00f5;
    public static int stats_title = 0x7f0e0112;
    public static int reminder_notification_body = 0x7f0e00ef;
    public static int reminder_exact_alarm_btn = 0x7f0e00ee;
    public static int settings_delete_account = 0x7f0e00fc;
    public static int delete_account_confirm_title = 0x7f0e0068;
    public static int delete_account_confirm_cta = 0x7f0e0067;
    public static int delete_account_confirm_body = 0x7f0e0066;
    public static int delete_account_error = 0x7f0e0069;
    public static int lang_portuguese = 0x7f0e0082;
    public static int settings_section_account = 0x7f0e0106;
    public static int theme_section_title = 0x7f0e0125;
    public static int theme_modern_noir = 0x7f0e0124;
    public static int theme_classic = 0x7f0e0123;
    public static int theme_blossom = 0x7f0e0122;
    public static int slide_to_complete_hint = 0x7f0e010d;
    public static int sync_error = 0x7f0e011c;
    public static int action_pro = 0x7f0e0021;
    public static int archived_history_empty_body = 0x7f0e0035;
    public static int archived_history_empty_title = 0x7f0e0036;
    public static int ad_gate_freeze_body = 0x7f0e002a;
    public static int ad_gate_freeze_title = 0x7f0e002b;
    public static int stats_total_invested = 0x7f0e0113;
    public static int stats_weekday_title = 0x7f0e0114;
    public static int stats_adherence_30d = 0x7f0e0111;
    public static int ad_gate_stats_title = 0x7f0e002d;
    public static int ad_gate_stats_body = 0x7f0e002c;
    public static int ad_gate_extra_habit_title = 0x7f0e0027;
    public static int ad_gate_extra_habit_body = 0x7f0e0026;
    public static int ad_gate_week_title = 0x7f0e002f;
    public static int paywall_legal_note = 0x7f0e00d8;
    public static int paywall_benefit_5 = 0x7f0e00d7;
    public static int paywall_benefit_4 = 0x7f0e00d6;
    public static int paywall_benefit_3 = 0x7f0e00d5;
    public static int paywall_benefit_2 = 0x7f0e00d4;
    public static int paywall_benefit_1 = 0x7f0e00d3;
    public static int ad_gate_week_body = 0x7f0e002e;
    public static int onboarding_continue = 0x7f0e00c1;
    public static int onboarding_back = 0x7f0e00c0;
    public static int onboarding_chip_desire = 0x7f0e0137;
    public static int onboarding_chip_limit = 0x7f0e0138;
    public static int onboarding_chip_progress = 0x7f0e0139;
    public static int settings_reset_local_data = 0x7f0e013a;
    public static int auth_send_code = 0x7f0e013b;
    public static int auth_code_label = 0x7f0e013c;
    public static int onboarding_preset_4_habit = 0x7f0e00cb;
    public static int onboarding_preset_4_desire = 0x7f0e00ca;
    public static int onboarding_preset_3_habit = 0x7f0e00c9;
    public static int onboarding_preset_3_desire = 0x7f0e00c8;
    public static int onboarding_preset_2_habit = 0x7f0e00c7;
    public static int onboarding_preset_2_desire = 0x7f0e00c6;
    public static int onboarding_preset_1_habit = 0x7f0e00c5;
    public static int action_settings = 0x7f0e0022;
    public static int onboarding_skip = 0x7f0e00cc;
    public static int onboarding_finish_cta = 0x7f0e00c2;
    public static int onboarding_step3_title = 0x7f0e00d2;
    public static int onboarding_step3_subtitle = 0x7f0e00d1;
    public static int onboarding_step2_title = 0x7f0e00d0;
    public static int onboarding_step2_subtitle = 0x7f0e00cf;
    public static int onboarding_step1_title = 0x7f0e00ce;
    public static int onboarding_step1_subtitle = 0x7f0e00cd;
    public static int onboarding_preset_1_desire = 0x7f0e00c4;
    public static int timer_channel_name = 0x7f0e0126;
    public static int timer_finish_save = 0x7f0e0127;
    public static int timer_manual_hours = 0x7f0e0128;
    public static int timer_manual_minutes = 0x7f0e0129;
    public static int timer_manual_save = 0x7f0e012a;
    public static int timer_manual_title = 0x7f0e012b;
    public static int timer_pause = 0x7f0e012c;
    public static int timer_paused_title = 0x7f0e012d;
    public static int timer_play = 0x7f0e012e;
    public static int timer_resume = 0x7f0e012f;
    public static int timer_running_title = 0x7f0e0130;

    private string() {}
  }

  public static final class style {
    public static int Theme_Soltetia = 0x7f0f0110;

    private style() {}
  }

  public static final class xml {
    public static int widget_soltetia_info = 0x7f110003;
    public static int locales_config = 0x7f110002;

    private xml() {}
  }
}
