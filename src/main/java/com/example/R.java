package com.example;

/** Application resources. */
public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 0x7f08001b;
    public static int ic_launcher_foreground = 0x7f08001c;
    public static int img_ad_story_1791076194470 = 0x7f080020;
    public static int radar_delivery_logo_1788290986448 = 0x7f08002e;
    private drawable() {}
  }
  public static final class mipmap {
    public static int ic_launcher = 0x7f0c0000;
    public static int ic_launcher_round = 0x7f0c0001;
    private mipmap() {}
  }
  public static final class raw {
    public static int radar_offer_alert = 0x7f0d0003;
    public static int radar_tactical_horn = 0x7f0d0004;
    public static int radar_turbo_alert = 0x7f0d0005;
    public static int radar_urgent_alert = 0x7f0d0006;
    public static int radar_vip_alert = 0x7f0d0007;
    private raw() {}
  }
  public static final class string {
    public static int accessibility_service_description = 0x7f0e0000;
    public static int accessibility_service_label = 0x7f0e0001;
    public static int app_name = 0x7f0e0005;
    public static int default_web_client_id = 0x7f0e0025;
    public static int firestore_database_id = 0x7f0e002b;
    public static int gcm_defaultSenderId = 0x7f0e002c;
    public static int google_api_key = 0x7f0e002d;
    public static int google_app_id = 0x7f0e002e;
    public static int google_crash_reporting_api_key = 0x7f0e002f;
    public static int google_maps_key = 0x7f0e0030;
    public static int google_storage_bucket = 0x7f0e0031;
    public static int project_id = 0x7f0e006f;
    private string() {}
  }
  public static final class style {
    public static int Theme_RadarCoordinator = 0x7f0f0011;
    private style() {}
  }
  public static final class xml {
    public static int accessibility_service_config = 0x7f110000;
    public static int automotive_app_desc = 0x7f110001;
    public static int file_paths = 0x7f110003;
    private xml() {}
  }
}
