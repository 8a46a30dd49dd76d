package site.symelin.offerpilot;

/** R contains resource identifiers for OfferPilot. */
public final class R {
  private R() {}

  public static final class bool {
    public static int brand_light_system_bars = 2130837504;
    private bool() {}
  }

  public static final class color {
    public static int brand_mark = 2130903042;
    public static int brand_window_background = 2130903043;
    private color() {}
  }

  public static final class drawable {
    public static int ic_arrow_back = 2131034112;
    public static int ic_arrow_down = 2131034113;
    public static int ic_arrow_forward = 2131034114;
    public static int ic_arrow_up = 2131034115;
    public static int ic_calendar = 2131034116;
    public static int ic_chevron_right = 2131034123;
    public static int ic_choices = 2131034124;
    public static int ic_close = 2131034151;
    public static int ic_external_link = 2131034125;
    public static int ic_language = 2131034126;
    public static int ic_launcher_background = 2131034127;
    public static int ic_launcher_foreground = 2131034128;
    public static int ic_menu = 2131034129;
    public static int ic_minus = 2131034130;
    public static int ic_offerpilot_mark = 2131034131;
    public static int ic_offerpilot_splash = 2131034132;
    public static int ic_plus = 2131034133;
    public static int ic_profile = 2131034134;
    public static int ic_school = 2131034135;
    public static int ic_trash = 2131034136;
    public static int offerpilot_starting_window = 2131034150;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_brand = 2131296256;
    public static int ic_launcher = 2131296257;
    private mipmap() {}
  }

  public static final class string {
    public static int add_choice = 2131361792;
    public static int add_choice_description = 2131361793;
    public static int admission_year = 2131361794;
    public static int android_update_available = 2131361795;
    public static int android_update_check_failed = 2131361796;
    public static int android_update_checking = 2131361797;
    public static int android_update_confirm = 2131361798;
    public static int android_update_download_failed = 2131361799;
    public static int android_update_downloading = 2131361800;
    public static int android_update_install = 2131361801;
    public static int android_update_install_cancelled = 2131361802;
    public static int android_update_install_failed = 2131361803;
    public static int android_update_installing = 2131361804;
    public static int android_update_invalid_apk = 2131361805;
    public static int android_update_later = 2131361806;
    public static int android_update_open_settings = 2131361807;
    public static int android_update_permission = 2131361808;
    public static int android_update_permission_missing = 2131361809;
    public static int android_update_ready = 2131361810;
    public static int android_update_recheck = 2131361811;
    public static int android_update_required = 2131361812;
    public static int android_update_settings_unavailable = 2131361813;
    public static int android_update_try_again = 2131361814;
    public static int android_update_version = 2131361815;
    public static int app_name = 2131361817;
    public static int back = 2131361819;
    public static int brand_name = 2131361820;
    public static int brand_wordmark = 2131361821;
    public static int browser_unavailable = 2131361822;
    public static int calendar_subtitle = 2131361823;
    public static int calendar_title = 2131361824;
    public static int cancel = 2131361832;
    public static int choice_position_description = 2131361833;
    public static int choice_reorder_drag = 2131361834;
    public static int choice_reorder_drop = 2131361835;
    public static int choice_reorder_help = 2131361836;
    public static int choices_empty_subtitle = 2131361837;
    public static int choices_empty_title = 2131361838;
    public static int choices_subtitle = 2131361839;
    public static int choices_title = 2131361840;
    public static int clear = 2131361841;
    public static int clear_message = 2131361842;
    public static int clear_title = 2131361843;
    public static int course_details = 2131361846;
    public static int course_details_subtitle = 2131361847;
    public static int demo = 2131361850;
    public static int demo_subtitle = 2131361851;
    public static int demo_title = 2131361852;
    public static int featured_deadline = 2131361854;
    public static int guest = 2131361855;
    public static int home_admission_year = 2131361856;
    public static int home_open_plans = 2131361857;
    public static int home_open_preview = 2131361858;
    public static int home_sample_label = 2131361859;
    public static int home_sample_title = 2131361860;
    public static int home_subtitle = 2131361861;
    public static int home_title = 2131361862;
    public static int interview_title = 2131361863;
    public static int language_accessibility = 2131361865;
    public static int language_close = 2131361866;
    public static int language_title = 2131361867;
    public static int matching_reason = 2131361934;
    public static int move_down_description = 2131361935;
    public static int move_up_description = 2131361936;
    public static int native_auth_activation = 2131361937;
    public static int native_auth_captcha = 2131361938;
    public static int native_auth_captcha_failed = 2131361939;
    public static int native_auth_captcha_image = 2131361940;
    public static int native_auth_captcha_invalid = 2131361941;
    public static int native_auth_captcha_loading = 2131361942;
    public static int native_auth_captcha_refresh = 2131361943;
    public static int native_auth_captcha_retry = 2131361944;
    public static int native_auth_code = 2131361945;
    public static int native_auth_code_hide = 2131361946;
    public static int native_auth_code_hide_description = 2131361947;
    public static int native_auth_code_invalid = 2131361948;
    public static int native_auth_code_show = 2131361949;
    public static int native_auth_code_show_description = 2131361950;
    public static int native_auth_confirming = 2131361951;
    public static int native_auth_connection = 2131361952;
    public static int native_auth_entitlement = 2131361953;
    public static int native_auth_expired = 2131361954;
    public static int native_auth_forget = 2131361955;
    public static int native_auth_forget_confirm = 2131361956;
    public static int native_auth_forget_message = 2131361957;
    public static int native_auth_forget_title = 2131361958;
    public static int native_auth_login = 2131361959;
    public static int native_auth_login_failed = 2131361960;
    public static int native_auth_rate_limited = 2131361961;
    public static int native_auth_remember = 2131361962;
    public static int native_auth_restoring = 2131361963;
    public static int native_auth_retry = 2131361964;
    public static int native_auth_storage_clear = 2131361965;
    public static int native_auth_storage_read = 2131361966;
    public static int native_auth_storage_write = 2131361967;
    public static int native_auth_subtitle = 2131361968;
    public static int native_auth_title = 2131361969;
    public static int open_clear = 2131361972;
    public static int open_demo = 2131361973;
    public static int pathways_title = 2131361971;
    public static int open_official_calendar = 2131361974;
    public static int open_purchase = 2131361975;
    public static int profile_login_with_code = 2131361976;
    public static int profile_subtitle = 2131361977;
    public static int reminder_channel_description = 2131361980;
    public static int reminder_channel_name = 2131361981;
    public static int reminder_notification_public_body = 2131361982;
    public static int remove = 2131361983;
    public static int remove_choice = 2131361984;
    public static int remove_choice_description = 2131361985;
    public static int remove_description = 2131361986;
    public static int results_title = 2131361987;
    public static int saved_courses_title = 2131361989;
    public static int simulation_title = 2131361991;
    public static int study_focus = 2131361993;
    public static int tab_admissions = 2131361996;
    public static int tab_calendar = 2131361997;
    public static int tab_choices = 2131361998;
    public static int tab_profile = 2131361999;
    public static int view_choices = 2131362003;
    public static int report_title = 2131362032;
    private string() {}
  }

  public static final class style {
    public static int Theme_OfferPilot = 2131427337;
    public static int Theme_OfferPilot_Starting = 2131427338;
    public static int Theme_OfferPilot_StartingBase = 2131427339;
    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 2131558400;
    private xml() {}
  }
}
