package com.example.newapp;

/** Application resource IDs and references. */
public final class R {

  /** Color resources. */
  public static final class color {
    public static int black = 2131034145;
    public static int purple_200 = 2131034302;
    public static int purple_500 = 2131034303;
    public static int purple_700 = 2131034304;
    public static int teal_200 = 2131034318;
    public static int teal_700 = 2131034319;
    public static int white = 2131034324;

    private color() {}
  }

  /** View and menu item IDs. */
  public static final class id {
    public static int action_back = 2131230771;
    public static int action_logout = 2131230783;
    public static int action_printsend = 2131230789;
    public static int action_refresh = 2131230790;
    public static int action_settings = 2131230791;
    public static int action_settings_printer = 2131230792;
    public static int app_name_title = 2131230806;
    public static int btn_cancel = 2131230825;
    public static int btn_reload = 2131230826;
    public static int btn_save = 2131230827;
    public static int btn_test_print = 2131230828;
    public static int edit_password = 2131230900;
    public static int edit_url = 2131230902;
    public static int edit_username = 2131230903;
    public static int imageView = 2131230945;
    public static int webView1 = 2131231192;

    private id() {}
  }

  /** Layout resources. */
  public static final class layout {
    public static int activity_main = 2131427356;
    public static int dialog_url_config = 2131427373;
    public static int header_layout = 2131427374;
    public static int print_preview = 2131427424;

    private layout() {}
  }

  /** Menu resources. */
  public static final class menu {
    public static int main = 2131492864;

    private menu() {}
  }

  /** Mipmap resources. */
  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  /** String resources. */
  public static final class string {
    public static int action_cancel = 2131689499;
    public static int action_print = 2131689500;
    public static int app_name = 2131689501;
    public static int app_title = 2131689502;
    public static int print_preview_title = 2131689578;
    public static int printer_settings = 2131689579;
    public static int reload = 2131689580;
    public static int settings = 2131689582;
    public static int test_print = 2131689584;
    public static int url_config = 2131689585;

    private string() {}
  }

  /** Style resources. */
  public static final class style {
    public static int Theme_NewApp = 2131755474;

    private style() {}
  }

  private R() {}
}
