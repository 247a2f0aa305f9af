package com.brivatec.myportfollio;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background = 2131099690;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_action_next_item = 2131230943;

    public static int ic_action_previous_item = 2131230944;

    public static int ic_action_remove = 2131230945;

    public static int ic_cdv_splashscreen = 2131230946;

    public static int notification = 2131230948;
  }

  public static final class id {
    private id() {}

    public static int container = 2131296337;
  }

  public static final class layout {
    private layout() {}

    public static int biometric_activity = 2131492892;

    public static int paymentlayout = 2131492912;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
  }

  public static final class string {
    private string() {}

    public static int activity_name = 2131689500;

    public static int app_name = 2131689502;

    public static int default_web_client_id = 2131689523;

    public static int firebase_database_url = 2131689532;

    public static int gcm_defaultSenderId = 2131689533;

    public static int google_api_key = 2131689535;

    public static int google_app_id = 2131689536;

    public static int google_crash_reporting_api_key = 2131689537;

    public static int google_storage_bucket = 2131689538;

    public static int launcher_name = 2131689539;

    public static int project_id = 2131689540;
  }

  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 2131755265;

    public static int TransparentTheme = 2131755302;
  }

  public static final class xml {
    private xml() {}

    public static int camera_provider_paths = 2131886080;

    public static int cdv_core_file_provider_paths = 2131886081;

    public static int config = 2131886082;

    public static int documentviewer_file_paths = 2131886083;

    public static int file_paths = 2131886084;

    public static int network_security_config = 2131886085;

    public static int opener_paths = 2131886086;
  }
}
