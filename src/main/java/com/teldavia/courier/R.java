package com.teldavia.courier;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f060040;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f080072;

        public static int ic_launcher_monochrome = 0x7f080073;

        public static int ic_notification = 0x7f080074;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {
        }

        public static int activity_title = 0x7f0f001b;

        public static int allow_camera = 0x7f0f001c;

        public static int app_name = 0x7f0f0020;

        public static int auth_account = 0x7f0f0021;

        public static int auth_back = 0x7f0f0022;

        public static int auth_cached_profile = 0x7f0f0023;

        public static int auth_cancel = 0x7f0f0024;

        public static int auth_change_password = 0x7f0f0025;

        public static int auth_confirm_password = 0x7f0f0026;

        public static int auth_courier_id = 0x7f0f0027;

        public static int auth_current_password = 0x7f0f0028;

        public static int auth_disabled = 0x7f0f0029;

        public static int auth_email = 0x7f0f002a;

        public static int auth_expired = 0x7f0f002b;

        public static int auth_hide_password = 0x7f0f002c;

        public static int auth_invalid_credentials = 0x7f0f002d;

        public static int auth_invalid_request = 0x7f0f002e;

        public static int auth_logout_hint = 0x7f0f002f;

        public static int auth_logout_unconfirmed = 0x7f0f0030;

        public static int auth_network = 0x7f0f0031;

        public static int auth_new_password = 0x7f0f0032;

        public static int auth_password = 0x7f0f0033;

        public static int auth_password_changed = 0x7f0f0034;

        public static int auth_password_hint = 0x7f0f0035;

        public static int auth_password_invalid = 0x7f0f0036;

        public static int auth_please_wait = 0x7f0f0037;

        public static int auth_privacy_note = 0x7f0f0038;

        public static int auth_rate_limit = 0x7f0f0039;

        public static int auth_refresh_profile = 0x7f0f003a;

        public static int auth_refresh_uncertain = 0x7f0f003b;

        public static int auth_restoring = 0x7f0f003c;

        public static int auth_save_password = 0x7f0f003d;

        public static int auth_show_password = 0x7f0f003e;

        public static int auth_sign_in = 0x7f0f003f;

        public static int auth_sign_in_hint = 0x7f0f0040;

        public static int auth_sign_out = 0x7f0f0041;

        public static int auth_storage = 0x7f0f0042;

        public static int auth_temporary_password = 0x7f0f0043;

        public static int auth_unavailable = 0x7f0f0044;

        public static int back_to_photos = 0x7f0f0045;

        public static int bag_check_progress = 0x7f0f0046;

        public static int bag_check_subtitle = 0x7f0f0047;

        public static int bag_check_title = 0x7f0f0048;

        public static int bag_offline_action = 0x7f0f0049;

        public static int bag_title = 0x7f0f004a;

        public static int balance_available = 0x7f0f004b;

        public static int balance_deposit = 0x7f0f004c;

        public static int battery_percent = 0x7f0f004d;

        public static int begin_photos = 0x7f0f004e;

        public static int bonus = 0x7f0f004f;

        public static int camera_auto_next = 0x7f0f0057;

        public static int camera_capture_error = 0x7f0f0058;

        public static int camera_permission_denied = 0x7f0f0059;

        public static int camera_permission_explanation = 0x7f0f005a;

        public static int camera_permission_title = 0x7f0f005b;

        public static int camera_retake_note = 0x7f0f005c;

        public static int camera_unavailable = 0x7f0f005d;

        public static int chat_add_photo = 0x7f0f005e;

        public static int chat_denied = 0x7f0f005f;

        public static int chat_earlier = 0x7f0f0060;

        public static int chat_empty = 0x7f0f0061;

        public static int chat_invalid = 0x7f0f0062;

        public static int chat_latest = 0x7f0f0063;

        public static int chat_load_photo = 0x7f0f0064;

        public static int chat_loading = 0x7f0f0065;

        public static int chat_message = 0x7f0f0066;

        public static int chat_offline = 0x7f0f0067;

        public static int chat_photo = 0x7f0f0068;

        public static int chat_push_body = 0x7f0f0069;

        public static int chat_push_channel = 0x7f0f006a;

        public static int chat_push_title = 0x7f0f006b;

        public static int chat_remove_photo = 0x7f0f006c;

        public static int chat_retry = 0x7f0f006d;

        public static int chat_send = 0x7f0f006e;

        public static int chat_storage = 0x7f0f006f;

        public static int chat_tab = 0x7f0f0070;

        public static int chat_unavailable = 0x7f0f0071;

        public static int chat_uncertain = 0x7f0f0072;

        public static int close = 0x7f0f0073;

        public static int closing_add = 0x7f0f0076;

        public static int closing_approved = 0x7f0f0077;

        public static int closing_automatic = 0x7f0f0078;

        public static int closing_capture_note = 0x7f0f0079;

        public static int closing_empty = 0x7f0f007a;

        public static int closing_end_status = 0x7f0f007b;

        public static int closing_history = 0x7f0f007c;

        public static int closing_load_error = 0x7f0f007d;

        public static int closing_loading = 0x7f0f007e;

        public static int closing_missing = 0x7f0f007f;

        public static int closing_more_required = 0x7f0f0080;

        public static int closing_pending = 0x7f0f0081;

        public static int closing_rejected = 0x7f0f0082;

        public static int closing_retake = 0x7f0f0083;

        public static int closing_retry = 0x7f0f0084;

        public static int closing_saved = 0x7f0f0085;

        public static int closing_show_less = 0x7f0f0086;

        public static int closing_start_blocked = 0x7f0f0087;

        public static int closing_start_status = 0x7f0f0088;

        public static int closing_submit = 0x7f0f0089;

        public static int closing_title = 0x7f0f008a;

        public static int closing_uncertain = 0x7f0f008b;

        public static int closing_upload_queued = 0x7f0f008c;

        public static int condition_baseline_missing = 0x7f0f009f;

        public static int condition_clear = 0x7f0f00a0;

        public static int condition_description = 0x7f0f00a1;

        public static int condition_empty = 0x7f0f00a2;

        public static int condition_hide = 0x7f0f00a3;

        public static int condition_issue = 0x7f0f00a4;

        public static int condition_photo_error = 0x7f0f00a5;

        public static int condition_photo_number = 0x7f0f00a6;

        public static int condition_return = 0x7f0f00a7;

        public static int condition_review = 0x7f0f00a8;

        public static int condition_show = 0x7f0f00a9;

        public static int condition_title = 0x7f0f00aa;

        public static int condition_unavailable = 0x7f0f00ab;

        public static int continue_photos = 0x7f0f00ac;

        public static int current_shift = 0x7f0f00ad;

        public static int deposit_confirmation = 0x7f0f00b0;

        public static int deposit_contact = 0x7f0f00b1;

        public static int deposit_creating = 0x7f0f00b2;

        public static int deposit_description = 0x7f0f00b3;

        public static int deposit_empty = 0x7f0f00b4;

        public static int deposit_expired = 0x7f0f00b5;

        public static int deposit_failed = 0x7f0f00b6;

        public static int deposit_held = 0x7f0f00b7;

        public static int deposit_open = 0x7f0f00b8;

        public static int deposit_paid = 0x7f0f00b9;

        public static int deposit_pay = 0x7f0f00ba;

        public static int deposit_processing = 0x7f0f00bb;

        public static int deposit_refresh = 0x7f0f00bc;

        public static int deposit_refund = 0x7f0f00bd;

        public static int deposit_refund_canceled = 0x7f0f00be;

        public static int deposit_refund_creating = 0x7f0f00bf;

        public static int deposit_refund_failed = 0x7f0f00c0;

        public static int deposit_refund_pending = 0x7f0f00c1;

        public static int deposit_refund_requires_action = 0x7f0f00c2;

        public static int deposit_refund_review = 0x7f0f00c3;

        public static int deposit_refund_succeeded = 0x7f0f00c4;

        public static int deposit_reserved = 0x7f0f00c5;

        public static int deposit_review = 0x7f0f00c6;

        public static int deposit_title = 0x7f0f00c7;

        public static int deposit_unavailable = 0x7f0f00c8;

        public static int earnings_subtitle = 0x7f0f00ca;

        public static int earnings_title = 0x7f0f00cb;

        public static int end_shift = 0x7f0f00cc;

        public static int gcm_defaultSenderId = 0x7f0f00ce;

        public static int google_api_key = 0x7f0f00cf;

        public static int google_app_id = 0x7f0f00d0;

        public static int gps_accrued = 0x7f0f00d1;

        public static int gps_agreement_pending = 0x7f0f00d2;

        public static int gps_amount_pending = 0x7f0f00d3;

        public static int gps_conduct_agree = 0x7f0f00d4;

        public static int gps_conduct_failed = 0x7f0f00d5;

        public static int gps_conduct_statement = 0x7f0f00d6;

        public static int gps_conduct_title = 0x7f0f00d7;

        public static int gps_conduct_unavailable = 0x7f0f00d8;

        public static int gps_contact_support = 0x7f0f00d9;

        public static int gps_current_shift = 0x7f0f00da;

        public static int gps_day_limit = 0x7f0f00db;

        public static int gps_document_saved = 0x7f0f00dc;

        public static int gps_download_agreement = 0x7f0f00dd;

        public static int gps_duration_label = 0x7f0f00de;

        public static int gps_earned_label = 0x7f0f00df;

        public static int gps_earnings_payouts = 0x7f0f00e0;

        public static int gps_earnings_shifts = 0x7f0f00e1;

        public static int gps_end_shift = 0x7f0f00e2;

        public static int gps_finish_sync = 0x7f0f00e3;

        public static int gps_gap_review = 0x7f0f00e4;

        public static int gps_gap_rule = 0x7f0f00e5;

        public static int gps_history = 0x7f0f00e6;

        public static int gps_history_empty = 0x7f0f00e7;

        public static int gps_history_end_date = 0x7f0f00e8;

        public static int gps_history_older = 0x7f0f00e9;

        public static int gps_history_open = 0x7f0f00ea;

        public static int gps_history_range = 0x7f0f00eb;

        public static int gps_history_unavailable = 0x7f0f00ec;

        public static int gps_last_shift = 0x7f0f00ed;

        public static int gps_load_error = 0x7f0f00ee;

        public static int gps_not_active = 0x7f0f00ef;

        public static int gps_notice_saved = 0x7f0f00f0;

        public static int gps_payout_balance = 0x7f0f00f1;

        public static int gps_payout_due = 0x7f0f00f2;

        public static int gps_payout_sent = 0x7f0f00f3;

        public static int gps_payouts_empty = 0x7f0f00f4;

        public static int gps_payouts_error = 0x7f0f00f5;

        public static int gps_payouts_older = 0x7f0f00f6;

        public static int gps_pilot_settings = 0x7f0f00f7;

        public static int gps_privacy = 0x7f0f00f8;

        public static int gps_rate_label = 0x7f0f00f9;

        public static int gps_read_conduct = 0x7f0f00fa;

        public static int gps_refresh = 0x7f0f00fb;

        public static int gps_saving_shift = 0x7f0f00fc;

        public static int gps_show_rules = 0x7f0f00fd;

        public static int gps_signal_missing = 0x7f0f00fe;

        public static int gps_signal_ok = 0x7f0f00ff;

        public static int gps_signal_waiting = 0x7f0f0100;

        public static int gps_start_shift = 0x7f0f0101;

        public static int gps_stationary_rule = 0x7f0f0102;

        public static int gps_stopped_local = 0x7f0f0103;

        public static int gps_support_email = 0x7f0f0104;

        public static int gps_sync_pending = 0x7f0f0105;

        public static int gps_test_only = 0x7f0f0106;

        public static int gps_trial_consent = 0x7f0f0107;

        public static int gps_week_limit = 0x7f0f0108;

        public static int gps_withdraw = 0x7f0f0109;

        public static int gps_withdraw_confirm = 0x7f0f010a;

        public static int gps_withdraw_question = 0x7f0f010b;

        public static int gps_your_shift = 0x7f0f010c;

        public static int guide_back = 0x7f0f010d;

        public static int guide_front = 0x7f0f010e;

        public static int guide_inside = 0x7f0f010f;

        public static int guide_screen = 0x7f0f0110;

        public static int inspection_hint = 0x7f0f0113;

        public static int inspection_local_note = 0x7f0f0114;

        public static int language = 0x7f0f0115;

        public static int language_en = 0x7f0f0116;

        public static int language_es = 0x7f0f0117;

        public static int nav_earnings = 0x7f0f015a;

        public static int nav_home = 0x7f0f015b;

        public static int nav_settings = 0x7f0f015c;

        public static int next_photo = 0x7f0f015e;

        public static int not_on_shift = 0x7f0f015f;

        public static int notice_title = 0x7f0f0161;

        public static int open_settings = 0x7f0f0162;

        public static int paid_out = 0x7f0f0163;

        public static int parity_browser = 0x7f0f0164;

        public static int parity_current_device = 0x7f0f0165;

        public static int parity_distance = 0x7f0f0166;

        public static int parity_last_seen = 0x7f0f0167;

        public static int parity_locating = 0x7f0f0168;

        public static int parity_location_error = 0x7f0f0169;

        public static int parity_minutes = 0x7f0f016a;

        public static int parity_nearby = 0x7f0f016b;

        public static int parity_sessions = 0x7f0f016c;

        public static int parity_sessions_empty = 0x7f0f016d;

        public static int parity_sessions_error = 0x7f0f016e;

        public static int parity_shifts = 0x7f0f016f;

        public static int parity_summary = 0x7f0f0170;

        public static int photo_back = 0x7f0f0171;

        public static int photo_front = 0x7f0f0172;

        public static int photo_inside = 0x7f0f0173;

        public static int photo_page = 0x7f0f0174;

        public static int photo_recovery_error = 0x7f0f0175;

        public static int photo_save_error = 0x7f0f0176;

        public static int photo_screen = 0x7f0f0177;

        public static int preview_account_note = 0x7f0f0178;

        public static int previous_photo = 0x7f0f0179;

        public static int project_id = 0x7f0f017a;

        public static int prototype_notice = 0x7f0f017b;

        public static int push_allowed = 0x7f0f017c;

        public static int push_bag_body = 0x7f0f017d;

        public static int push_bag_title = 0x7f0f017e;

        public static int push_channel = 0x7f0f017f;

        public static int push_enable = 0x7f0f0180;

        public static int push_hint = 0x7f0f0181;

        public static int push_manage = 0x7f0f0182;

        public static int push_settings = 0x7f0f0183;

        public static int retake_photo = 0x7f0f0186;

        public static int retry = 0x7f0f0187;

        public static int return_due = 0x7f0f0188;

        public static int return_to = 0x7f0f0189;

        public static int review_photos_hint = 0x7f0f018a;

        public static int save_for_later = 0x7f0f018b;

        public static int saving_photo = 0x7f0f018c;

        public static int server_unavailable = 0x7f0f018f;

        public static int settings_title = 0x7f0f0190;

        public static int shift_earnings = 0x7f0f0191;

        public static int signal_good = 0x7f0f0192;

        public static int start_shift = 0x7f0f0194;

        public static int started_just_now = 0x7f0f0195;

        public static int status_bag_offline = 0x7f0f0199;

        public static int status_bag_online = 0x7f0f019a;

        public static int survey_area_choice = 0x7f0f019c;

        public static int survey_area_move = 0x7f0f019d;

        public static int survey_back = 0x7f0f019e;

        public static int survey_bag = 0x7f0f019f;

        public static int survey_bag_concerns = 0x7f0f01a0;

        public static int survey_bag_interest = 0x7f0f01a1;

        public static int survey_bag_note = 0x7f0f01a2;

        public static int survey_before_shift = 0x7f0f01a3;

        public static int survey_charging = 0x7f0f01a4;

        public static int survey_choose_many = 0x7f0f01a5;

        public static int survey_choose_three = 0x7f0f01a6;

        public static int survey_clear = 0x7f0f01a7;

        public static int survey_conflict = 0x7f0f01a8;

        public static int survey_deposit = 0x7f0f01a9;

        public static int survey_deposit_barriers = 0x7f0f01aa;

        public static int survey_describe_other = 0x7f0f01ab;

        public static int survey_discard = 0x7f0f01ac;

        public static int survey_earnings = 0x7f0f01ad;

        public static int survey_finish = 0x7f0f01ae;

        public static int survey_intro = 0x7f0f01af;

        public static int survey_load_error = 0x7f0f01b0;

        public static int survey_minimum_extra_pay = 0x7f0f01b1;

        public static int survey_motivation = 0x7f0f01b2;

        public static int survey_next = 0x7f0f01b3;

        public static int survey_open = 0x7f0f01b4;

        public static int survey_other_earnings = 0x7f0f01b5;

        public static int survey_other_earnings_how = 0x7f0f01b6;

        public static int survey_pay_note = 0x7f0f01b7;

        public static int survey_pay_preference = 0x7f0f01b8;

        public static int survey_position = 0x7f0f01b9;

        public static int survey_position_optional = 0x7f0f01ba;

        public static int survey_position_required = 0x7f0f01bb;

        public static int survey_required_intro = 0x7f0f01bc;

        public static int survey_save = 0x7f0f01bd;

        public static int survey_save_error = 0x7f0f01be;

        public static int survey_saving = 0x7f0f01bf;

        public static int survey_skip = 0x7f0f01c0;

        public static int survey_time_factors = 0x7f0f01c1;

        public static int survey_title = 0x7f0f01c2;

        public static int survey_unsaved = 0x7f0f01c3;

        public static int survey_weekly_variation = 0x7f0f01c4;

        public static int survey_weekly_why = 0x7f0f01c5;

        public static int survey_work = 0x7f0f01c6;

        public static int survey_write = 0x7f0f01c7;

        public static int swipe_photos_hint = 0x7f0f01c8;

        public static int take_photo = 0x7f0f01cb;

        public static int theme = 0x7f0f01cd;

        public static int theme_dark = 0x7f0f01ce;

        public static int theme_light = 0x7f0f01cf;

        public static int theme_system = 0x7f0f01d0;

        public static int today = 0x7f0f01d1;

        public static int tracking_agree = 0x7f0f01d4;

        public static int tracking_consent = 0x7f0f01d5;

        public static int tracking_counts = 0x7f0f01d6;

        public static int tracking_discard = 0x7f0f01d7;

        public static int tracking_discard_confirm = 0x7f0f01d8;

        public static int tracking_error = 0x7f0f01d9;

        public static int tracking_fix_received = 0x7f0f01da;

        public static int tracking_location_off = 0x7f0f01db;

        public static int tracking_notifications = 0x7f0f01dc;

        public static int tracking_off = 0x7f0f01dd;

        public static int tracking_pending = 0x7f0f01de;

        public static int tracking_permission = 0x7f0f01df;

        public static int tracking_recording = 0x7f0f01e0;

        public static int tracking_recover = 0x7f0f01e1;

        public static int tracking_settings = 0x7f0f01e2;

        public static int tracking_start = 0x7f0f01e3;

        public static int tracking_starting = 0x7f0f01e4;

        public static int tracking_stop = 0x7f0f01e5;

        public static int tracking_title = 0x7f0f01e6;

        public static int tracking_wait_fix = 0x7f0f01e7;

        public static int view_photo = 0x7f0f01e8;

        public static int work_accrual = 0x7f0f01e9;

        public static int work_adjustment = 0x7f0f01ea;

        public static int work_auth_required = 0x7f0f01eb;

        public static int work_bag = 0x7f0f01ec;

        public static int work_bag_offline = 0x7f0f01ed;

        public static int work_battery = 0x7f0f01ee;

        public static int work_bonus = 0x7f0f01ef;

        public static int work_cached_at = 0x7f0f01f0;

        public static int work_call = 0x7f0f01f1;

        public static int work_conflict = 0x7f0f01f2;

        public static int work_empty_history = 0x7f0f01f3;

        public static int work_empty_hubs = 0x7f0f01f4;

        public static int work_end = 0x7f0f01f5;

        public static int work_history = 0x7f0f01f6;

        public static int work_hubs = 0x7f0f01f7;

        public static int work_inspect = 0x7f0f01f8;

        public static int work_inspection_note = 0x7f0f01f9;

        public static int work_invalid_request = 0x7f0f01fa;

        public static int work_more = 0x7f0f01fb;

        public static int work_network_error = 0x7f0f01fc;

        public static int work_no_bag = 0x7f0f01fd;

        public static int work_no_data = 0x7f0f01fe;

        public static int work_no_external_app = 0x7f0f01ff;

        public static int work_off_shift = 0x7f0f0200;

        public static int work_on_shift = 0x7f0f0201;

        public static int work_online = 0x7f0f0202;

        public static int work_payout = 0x7f0f0203;

        public static int work_pending_end = 0x7f0f0204;

        public static int work_photo_status = 0x7f0f0205;

        public static int work_rate_limited = 0x7f0f0206;

        public static int work_refresh = 0x7f0f0207;

        public static int work_retry_start = 0x7f0f0208;

        public static int work_return_due = 0x7f0f0209;

        public static int work_return_hub = 0x7f0f020a;

        public static int work_review_photos = 0x7f0f020b;

        public static int work_route = 0x7f0f020c;

        public static int work_shift = 0x7f0f020d;

        public static int work_shift_uncertain = 0x7f0f020e;

        public static int work_since = 0x7f0f020f;

        public static int work_start = 0x7f0f0210;

        public static int work_updated_at = 0x7f0f0211;

        public static int work_upload = 0x7f0f0212;

        public static int work_upload_progress = 0x7f0f0213;

        public static int work_voided = 0x7f0f0214;

        public static int yesterday = 0x7f0f0215;

    }

    public static final class style {
        private style() {
        }

        public static int Theme_PixelCourier = 0x7f10010e;
    }

    public static final class array {
        private array() {
        }

        public static int survey_area_options = 0x7f030000;

        public static int survey_bag_concerns_options = 0x7f030001;

        public static int survey_charging_options = 0x7f030002;

        public static int survey_deposit_options = 0x7f030003;

        public static int survey_interest_options = 0x7f030004;

        public static int survey_move_options = 0x7f030005;

        public static int survey_pay_options = 0x7f030006;

        public static int survey_time_options = 0x7f030007;

        public static int survey_weekly_options = 0x7f030008;

        public static int survey_yes_no = 0x7f030009;

        public static int survey_yes_no_maybe = 0x7f03000a;
    }

    public static final class bool {
        private bool() {
        }

        public static int courier_preview = 0x7f050002;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 0x7f120000;

        public static int data_extraction_rules = 0x7f120001;

        public static int gps_notice_paths = 0x7f120003;

        public static int locales_config = 0x7f120002;
    }
}
