package com.peldelio.funchinese;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050044;
  }

  public static final class drawable {
    private drawable() {}

    public static int corona_statusbar_icon_default = 0x7f070075;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int alternative_icon_1 = 0x7f0c0000;
    public static int alternative_icon_10 = 0x7f0c0001;
    public static int alternative_icon_2 = 0x7f0c0008;
    public static int alternative_icon_3 = 0x7f0c000c;
    public static int alternative_icon_4 = 0x7f0c0010;
    public static int alternative_icon_5 = 0x7f0c0014;
    public static int alternative_icon_6 = 0x7f0c0018;
    public static int alternative_icon_7 = 0x7f0c001c;
    public static int alternative_icon_8 = 0x7f0c0020;
    public static int alternative_icon_9 = 0x7f0c0024;
    public static int ic_launcher = 0x7f0c0028;
    public static int ic_launcher_background = 0x7f0c0029;
    public static int ic_launcher_foreground = 0x7f0c002a;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int google_app_id = 0x7f0e003a;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f110001;
  }
}
