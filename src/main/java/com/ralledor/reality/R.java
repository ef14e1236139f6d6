package com.ralledor.reality;

public final class R {
  private R() {}

  public static final class color {
    private color() {}
    public static int black = 0x7f020002;
    public static int nova_cyan = 0x7f020007;
    public static int nova_glass = 0x7f020008;
    public static int nova_gold = 0x7f020009;
    public static int nova_purple = 0x7f02000a;
    public static int white = 0x7f02000d;
  }

  public static final class drawable {
    private drawable() {}
    public static int ic_launcher_background = 0x7f040006;
    public static int ic_launcher_foreground = 0x7f040007;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f080000;
  }

  public static final class string {
    private string() {}
    public static int androidx_startup = 0x7f090000;
    public static int app_name = 0x7f090001;
    public static int close_drawer = 0x7f090009;
    public static int close_sheet = 0x7f09000a;
    public static int default_error_message = 0x7f09000b;
    public static int default_popup_window_title = 0x7f09000c;
    public static int dropdown_menu = 0x7f09000d;
    public static int in_progress = 0x7f09000e;
    public static int indeterminate = 0x7f09000f;
    public static int navigation_menu = 0x7f090048;
    public static int not_selected = 0x7f090049;
    public static int off = 0x7f09004a;
    public static int on = 0x7f09004b;
    public static int range_end = 0x7f09004c;
    public static int range_start = 0x7f09004d;
    public static int search_hint = 0x7f09004e;
    public static int selected = 0x7f09004f;
    public static int settings = 0x7f090050;
    public static int switch_role = 0x7f090052;
    public static int tab = 0x7f090053;
    public static int tagline = 0x7f090054;
    public static int template_percent = 0x7f090055;
    public static int world_cyber = 0x7f090058;
    public static int world_galaxy = 0x7f090059;
    public static int world_glass = 0x7f09005a;
    public static int world_magic = 0x7f09005b;
  }

  public static final class style {
    private style() {}
    public static int Theme_NovaReality = 0x7f0a0008;
  }
}
