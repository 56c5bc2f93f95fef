package com.cynelin.capacitor.cardscanner;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}
    public static int slide_in_down = 2130772014;
    public static int slide_in_up = 2130772015;
    public static int slide_out_down = 2130772016;
    public static int slide_out_up = 2130772017;
  }

  public static final class array {
    private array() {}
    public static int default_colors = 2130903040;
    public static int rainbow = 2130903041;
  }

  public static final class color {
    private color() {}
    public static int Black = 2131099648;
    public static int CynelinBlue = 2131099649;
    public static int DarkGrey = 2131099651;
    public static int Grey = 2131099652;
    public static int White = 2131099653;
    public static int azure = 2131099683;
    public static int black = 2131099688;
    public static int blue = 2131099689;
    public static int blue1 = 2131099690;
    public static int blue2 = 2131099691;
    public static int blue3 = 2131099692;
    public static int blue4 = 2131099693;
    public static int blue5 = 2131099694;
    public static int bright_pink = 2131099701;
    public static int chartreuse = 2131099714;
    public static int colorAccent = 2131099715;
    public static int colorPrimary = 2131099716;
    public static int colorPrimaryDark = 2131099717;
    public static int cyan = 2131099746;
    public static int darkGrey = 2131099747;
    public static int darkTransparentGrey = 2131099748;
    public static int green = 2131099795;
    public static int green1 = 2131099796;
    public static int lightGrey = 2131099800;
    public static int linkBlue = 2131099801;
    public static int magenta = 2131100214;
    public static int orange = 2131100429;
    public static int orange1 = 2131100430;
    public static int red = 2131100439;
    public static int red1 = 2131100440;
    public static int red2 = 2131100441;
    public static int red3 = 2131100442;
    public static int spring_green = 2131100449;
    public static int transparentGrey = 2131100458;
    public static int violet = 2131100459;
    public static int white = 2131100460;
    public static int yellow = 2131100461;
  }

  public static final class dimen {
    private dimen() {}
    public static int cam_action_icon_size = 2131165268;
    public static int cam_action_icon_size_smaller = 2131165269;
    public static int cam_content_inset = 2131165270;
    public static int cam_content_inset_double = 2131165271;
    public static int cam_content_inset_primary = 2131165272;
    public static int cam_content_inset_secondary = 2131165273;
    public static int cam_regular_content_fontsize = 2131165274;
    public static int cam_regular_header_fontsize = 2131165275;
    public static int cam_regular_title_fontsize = 2131165276;
    public static int cam_toolbar_elevation = 2131165277;
    public static int cam_widget_margin_bottom = 2131165278;
    public static int cam_widget_margin_left = 2131165279;
    public static int cam_widget_margin_right = 2131165280;
    public static int cam_widget_margin_top = 2131165281;
    public static int cam_widget_margin_top_sides = 2131165282;
    public static int fab_margin = 2131165361;
    public static int stillshot_widget_margin_bottom = 2131165993;
    public static int stillshot_widget_margin_sides = 2131165994;
    public static int stillshot_widget_margin_sides_bottom = 2131165995;
    public static int stillshot_widget_margin_top = 2131165996;
    public static int stillshot_widget_spacing = 2131165997;
  }

  public static final class drawable {
    private drawable() {}
    public static int astonished_face_emoji = 2131230840;
    public static int cam_action_capture = 2131230851;
    public static int cam_action_stillshot = 2131230852;
    public static int cam_circle_selector = 2131230853;
    public static int cam_grey_circle_selector = 2131230854;
    public static int circle_opaque = 2131230857;
    public static int circle_white = 2131230858;
    public static int ic_delete_black_24dp = 2131230921;
    public static int ic_launcher_background = 2131230923;
    public static int ic_launcher_foreground = 2131230924;
    public static int ic_pen_small = 2131230932;
    public static int ic_save_small = 2131230933;
    public static int ic_sticker_small = 2131230937;
    public static int ic_switch_camera_orient = 2131230938;
    public static int ic_undo_small = 2131230940;
    public static int x_white_border = 2131231032;
  }

  public static final class id {
    private id() {}
    public static int button_cancel = 2131296371;
    public static int button_photos = 2131296372;
    public static int camera = 2131296375;
    public static int camera_container = 2131296378;
    public static int capture_button_container = 2131296381;
    public static int capture_button_secondary_container = 2131296382;
    public static int coordinatorLayout = 2131296424;
    public static int fab = 2131296487;
    public static int include = 2131296539;
    public static int parent_layout = 2131296664;
    public static int stillshot = 2131296770;
    public static int webview = 2131296846;
  }

  public static final class layout {
    private layout() {}
    public static int activity_main_camera = 2131492893;
    public static int bridge_layout_main = 2131492894;
    public static int cardscanner_main_activity = 2131492901;
    public static int content_main_camera = 2131492907;
    public static int fragment_camera2 = 2131492925;
  }

  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 2131623936;
    public static int ic_launcher_round = 2131623940;
  }

  public static final class string {
    private string() {}
    public static int camera_error = 2131820589;
    public static int description_info = 2131820662;
    public static int fragment_camera2 = 2131820679;
    public static int picture = 2131820797;
    public static int request_permission = 2131820802;
    public static int title_activity_main_camera = 2131820812;
  }

  public static final class style {
    private style() {}
    public static int AppTheme = 2131886089;
    public static int AppTheme_AppBarOverlay = 2131886090;
    public static int AppTheme_NoActionBar = 2131886091;
    public static int AppTheme_PopupOverlay = 2131886092;
  }

  public static final class xml {
    private xml() {}
    public static int sharing_paths = 2132017157;
  }
}
