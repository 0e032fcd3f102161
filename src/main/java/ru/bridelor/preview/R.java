package ru.bridelor.preview;

public final class R {
  private R() {}
  public static final class color {
    private color() {}
    public static int puls_blue = 0x7f02000d;
    public static int puls_dark = 0x7f02000e;
    public static int white = 0x7f020011;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_foreground = 0x7f040015;
    public static int ic_notification = 0x7f040016;
    public static int puls_icon = 0x7f040023;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
  }
  public static final class raw {
    private raw() {}
    public static int puls_local_ca = 0x7f090001;
  }
  public static final class string {
    private string() {}
    public static int gcm_defaultSenderId = 0x7f0a0013;
    public static int google_api_key = 0x7f0a0014;
    public static int google_app_id = 0x7f0a0015;
    public static int google_crash_reporting_api_key = 0x7f0a0016;
    public static int google_storage_bucket = 0x7f0a0017;
    public static int project_id = 0x7f0a0018;
  }
  public static final class style {
    private style() {}
    public static int Theme_Puls = 0x7f0b0005;
  }
  public static final class xml {
    private xml() {}
    public static int network_security_config = 0x7f0d0000;
  }
}
