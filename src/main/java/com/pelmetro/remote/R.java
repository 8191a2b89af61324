package com.pelmetro.remote;

public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static final int brand_blue        = 2130771968;
        public static final int brand_blue_dark   = 2130771969;
        public static final int brand_teal        = 2130771970;
        public static final int danger           = 2130771971;
        public static final int ic_launcher_background = 2130771972;
        public static final int line             = 2130771973;
        public static final int offline          = 2130771974;
        public static final int online           = 2130771975;
        public static final int page             = 2130771976;
        public static final int primary          = 2130771977;
        public static final int primary_dark     = 2130771978;
        public static final int surface          = 2130771979;
        public static final int surface_soft     = 2130771980;
        public static final int tab_text         = 2130771981;
        public static final int text_hint        = 2130771982;
        public static final int text_main        = 2130771983;
        public static final int text_sub         = 2130771984;
    }

    public static final class drawable {
        private drawable() {}
        public static final int bg_btn_outline     = 2130837505;
        public static final int bg_btn_primary     = 2130837506;
        public static final int bg_card            = 2130837507;
        public static final int bg_input           = 2130837508;
        public static final int bg_segment         = 2130837509;
        public static final int bg_segment_active  = 2130837510;
        public static final int ic_fang_mark       = 2130837511;
        public static final int ic_launcher_bg     = 2130837512;
        public static final int ic_launcher_fg     = 2130837513;
    }

    public static final class layout {
        private layout() {}
        public static final int activity_fullscreen_remote = 2130968576;
        public static final int activity_login             = 2130968577;
        public static final int activity_main              = 2130968578;
        public static final int dialog_manual_direct       = 2130968579;
    }

    public static final class id {
        private id() {}
        public static final int segLogin        = 2130903052;
        public static final int segRegister     = 2130903053;
        public static final int inputHubUrl     = 2130903048;
        public static final int inputUsername   = 2130903051;
        public static final int inputPassword   = 2130903050;
        public static final int inputInvite     = 2130903049;
        public static final int txtError        = 2130903058;
        public static final int btnSubmit       = 2130903044;
        public static final int btnManual       = 2130903041;
        public static final int txtSubtitle     = 2130903061;
        public static final int btnLogout       = 2130903040;
        public static final int contentHost     = 2130903045;
        public static final int tabControl      = 2130903054;
        public static final int tabDevices      = 2130903055;
        public static final int tabTransfer     = 2130903057;
        public static final int tabMine         = 2130903056;
        public static final int txtRemotePlaceholder = 2130903060;
        public static final int inputDirectAddr = 2130903046;
        public static final int inputDirectToken = 2130903047;
        public static final int txtManualError  = 2130903059;
        public static final int btnManualCancel = 2130903042;
        public static final int btnManualConnect = 2130903043;
    }

    public static final class string {
        private string() {}
        public static final int app_name              = 2131099653;
        public static final int app_subtitle          = 2131099654;
        public static final int mode_login            = 2131099664;
        public static final int mode_register         = 2131099665;
        public static final int login_title           = 2131099662;
        public static final int login_subtitle        = 2131099661;
        public static final int hint_hub_url          = 2131099657;
        public static final int hint_username         = 2131099660;
        public static final int hint_password         = 2131099659;
        public static final int hint_invite           = 2131099658;
        public static final int action_login          = 2131099650;
        public static final int action_register       = 2131099652;
        public static final int action_manual_direct  = 2131099651;
        public static final int action_cancel         = 2131099648;
        public static final int action_connect        = 2131099649;
        public static final int msg_network_error     = 2131099668;
        public static final int msg_fill_all          = 2131099666;
        public static final int msg_login_ok          = 2131099667;
        public static final int tab_control           = 2131099674;
        public static final int tab_devices           = 2131099675;
        public static final int tab_transfer          = 2131099677;
        public static final int tab_mine              = 2131099676;
        public static final int placeholder_control   = 2131099669;
        public static final int placeholder_devices   = 2131099670;
        public static final int placeholder_transfer  = 2131099672;
        public static final int placeholder_mine      = 2131099671;
        public static final int remote_connecting     = 2131099673;
        public static final int manual_title          = 2131099663;
        public static final int hint_direct_addr      = 2131099655;
        public static final int hint_direct_token     = 2131099656;
    }

    public static final class style {
        private style() {}
        public static final int Theme_FangRemote            = 2131165188;
        public static final int Theme_FangRemote_Fullscreen = 2131165189;
        public static final int FangButtonPrimary           = 2131165184;
        public static final int FangCard                    = 2131165185;
        public static final int FangInput                   = 2131165186;
        public static final int FangTab                     = 2131165187;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher       = 2131034112;
        public static final int ic_launcher_round = 2131034113;
    }
}
