package com.brivozo.app;

public final class R {
  private R() {}

  public static final class color {
    public static int session_status_scrim = 2131034193;

    private color() {}
  }

  public static final class dimen {
    public static int text_about = 2131099760;

    public static int text_app_title = 2131099761;

    public static int text_body = 2131099762;
    public static int text_button = 2131099763;
    public static int text_button_bar = 2131099764;
    public static int text_field = 2131099765;

    public static int text_fingerprint = 2131099766;

    public static int text_heading = 2131099767;
    public static int text_identity = 2131099768;
    public static int text_note = 2131099769;

    private dimen() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 2131165278;
    public static int ic_launcher_foreground = 2131165279;
    public static int ic_launcher_monochrome = 2131165280;
    public static int ic_stat_brivozo = 2131165281;

    private drawable() {}
  }

  public static final class id {
    public static int about = 2131230726;
    public static int appearance = 2131230782;
    public static int chat_button = 2131230789;
    public static int connect = 2131230794;
    public static int controlBar = 2131230797;
    public static int controlsHandle = 2131230798;
    public static int details = 2131230803;
    public static int fit = 2131230811;
    public static int hangUp = 2131230815;
    public static int history = 2131230817;
    public static int home = 2131230818;
    public static int homeMessage = 2131230820;
    public static int identityFingerprint = 2131230823;
    public static int identityNote = 2131230824;
    public static int identityShort = 2131230825;
    public static int keyBar = 2131230830;
    public static int keyBarScroll = 2131230831;
    public static int keyboard = 2131230832;
    public static int machines = 2131230837;
    public static int machinesEmpty = 2131230838;
    public static int pointerMode = 2131230851;
    public static int recent = 2131230855;
    public static int recentEmpty = 2131230856;
    public static int refresh = 2131230857;
    public static int relays = 2131230858;
    public static int rememberPassword = 2131230859;
    public static int root = 2131230863;
    public static int screen = 2131230864;
    public static int session = 2131230879;
    public static int sessionStatus = 2131230880;
    public static int sharePassword = 2131230881;
    public static int shareStatus = 2131230882;
    public static int shareSwitch = 2131230883;
    public static int share_chat_button = 2131230884;
    public static int signIn = 2131230889;
    public static int tagline = 2131230912;
    public static int target = 2131230913;
    public static int typing = 2131230924;
    public static int wantInput = 2131230934;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131427356;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131492864;
    public static int ic_launcher_round = 2131492865;

    private mipmap() {}
  }

  public static final class string {
    public static int allow = 2131558427;
    public static int app_name = 2131558429;
    public static int appearance = 2131558430;
    public static int appearance_dark = 2131558431;
    public static int appearance_light = 2131558432;
    public static int appearance_system = 2131558433;
    public static int ask_to_control = 2131558434;
    public static int cancel = 2131558442;
    public static int chat_hint = 2131558443;
    public static int chat_title = 2131558444;
    public static int clear = 2131558499;
    public static int close = 2131558445;
    public static int connect = 2131558446;
    public static int control_another = 2131558447;
    public static int details = 2131558448;
    public static int fit = 2131558449;
    public static int hang_up = 2131558450;
    public static int hide_controls = 2131558451;
    public static int hide_controls_description = 2131558452;
    public static int history = 2131558453;
    public static int identity_note = 2131558454;
    public static int keep_history = 2131558500;
    public static int keyboard = 2131558455;
    public static int look_again = 2131558456;
    public static int looking = 2131558457;
    public static int no_stop = 2131558458;
    public static int ok = 2131558459;
    public static int on_this_network = 2131558460;
    public static int reading = 2131558461;
    public static int recent = 2131558462;
    public static int recent_empty = 2131558463;
    public static int refuse = 2131558464;
    public static int relay_hint = 2131558502;
    public static int relays = 2131558465;
    public static int remember_password = 2131558466;
    public static int remove = 2131558501;
    public static int request_control = 2131558506;
    public static int request_see = 2131558507;
    public static int send = 2131558468;
    public static int share_note = 2131558469;
    public static int share_off = 2131558503;
    public static int share_password_hint = 2131558470;
    public static int share_peer = 2131558505;
    public static int share_switch = 2131558471;
    public static int share_this_screen = 2131558472;
    public static int sharing_as = 2131558504;
    public static int show_controls = 2131558473;
    public static int show_controls_description = 2131558474;
    public static int sign_in = 2131558475;
    public static int sign_in_explain = 2131558476;
    public static int sign_in_forget = 2131558477;
    public static int sign_in_forgotten = 2131558478;
    public static int sign_in_needs_a_password = 2131558479;
    public static int sign_in_no_session = 2131558480;
    public static int sign_in_not_remembered = 2131558481;
    public static int sign_in_password = 2131558482;
    public static int sign_in_remember = 2131558483;
    public static int sign_in_remembered = 2131558484;
    public static int sign_in_remembered_as = 2131558485;
    public static int sign_in_save = 2131558486;
    public static int sign_in_saved_message = 2131558487;
    public static int sign_in_title = 2131558488;
    public static int sign_in_type_now = 2131558489;
    public static int sign_in_typed = 2131558490;
    public static int sign_in_user = 2131558491;
    public static int tagline = 2131558493;
    public static int target_hint = 2131558494;
    public static int this_phone = 2131558495;
    public static int trackpad = 2131558496;
    public static int typing_hint = 2131558497;
    public static int yes_same_words = 2131558498;

    private string() {}
  }

  public static final class style {
    public static int BrivoZo_BarButton = 2131624107;
    public static int BrivoZo_Button = 2131624108;
    public static int BrivoZo_Handle = 2131624109;
    public static int BrivoZo_Heading = 2131624110;
    public static int BrivoZo_TextButton = 2131624111;
    public static int Theme_BrivoZo = 2131624207;

    private style() {}
  }
}
