package app.welcometv.player;

public final class R {

    private R() {
    }

    public static final class color {
        public static int button_text = 2130903042;
        public static int mode_button_text = 2130903050;
        public static int wtv_accent = 2130903053;
        public static int wtv_accent_soft = 2130903054;
        public static int wtv_bg = 2130903055;
        public static int wtv_bg_soft = 2130903056;
        public static int wtv_danger = 2130903057;
        public static int wtv_focus = 2130903058;
        public static int wtv_muted = 2130903059;
        public static int wtv_panel = 2130903060;
        public static int wtv_panel_alt = 2130903061;
        public static int wtv_panel_glass = 2130903062;
        public static int wtv_success = 2130903063;
        public static int wtv_text = 2130903064;
        public static int wtv_warning = 2130903065;

        private color() {
        }
    }

    public static final class drawable {
        public static int activation_code_background = 2131034112;
        public static int button_background = 2131034113;
        public static int mode_button_background = 2131034195;
        public static int panel_background = 2131034208;
        public static int production_background = 2131034209;
        public static int production_card = 2131034210;
        public static int tv_banner = 2131034211;
        public static int wtv_icon = 2131034212;

        private drawable() {
        }
    }

    public static final class id {
        public static int activationBrand = 2131165222;
        public static int activationCode = 2131165223;
        public static int activationPanel = 2131165224;
        public static int activationStatus = 2131165225;
        public static int auditCacheButton = 2131165229;
        public static int boxModeButton = 2131165232;
        public static int canvasFrame = 2131165233;
        public static int clearContentCacheButton = 2131165236;
        public static int diagnosticsText = 2131165237;
        public static int exitButton = 2131165239;
        public static int homeSettingsButton = 2131165297;
        public static int htmlLayerA = 2131165298;
        public static int htmlLayerB = 2131165299;
        public static int imageLayerA = 2131165302;
        public static int imageLayerB = 2131165303;
        public static int loadingBrand = 2131165314;
        public static int loadingMessage = 2131165315;
        public static int loadingPanel = 2131165316;
        public static int loadingProgress = 2131165317;
        public static int loadingTitle = 2131165318;
        public static int modeBrand = 2131165319;
        public static int modePanel = 2131165320;
        public static int nextSlideButton = 2131165322;
        public static int playbackStage = 2131165330;
        public static int recoverNowButton = 2131165332;
        public static int refreshButton = 2131165333;
        public static int resetPlayerButton = 2131165334;
        public static int restartPlaybackButton = 2131165335;
        public static int resumePlayerButton = 2131165336;
        public static int runHealthCheckButton = 2131165339;
        public static int sendReportsButton = 2131165340;
        public static int serviceActionGroup = 2131165341;
        public static int serviceBoxModeButton = 2131165342;
        public static int serviceBrand = 2131165343;
        public static int servicePanel = 2131165344;
        public static int serviceResultText = 2131165345;
        public static int serviceSmartModeButton = 2131165346;
        public static int serviceSummary = 2131165347;
        public static int smartTvModeButton = 2131165348;
        public static int statusBrand = 2131165350;
        public static int statusMessage = 2131165351;
        public static int statusPanel = 2131165352;
        public static int statusTitle = 2131165353;
        public static int videoView = 2131165373;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_player = 2131296256;

        private layout() {
        }
    }

    public static final class string {
        public static int activation_subline = 2131492864;
        public static int activation_title = 2131492865;
        public static int activation_waiting = 2131492866;
        public static int app_name = 2131492867;
        public static int audit_cache = 2131492868;
        public static int clear_content_cache = 2131492869;
        public static int device_admin_description = 2131492870;
        public static int exit_app = 2131492871;
        public static int home_settings = 2131492924;
        public static int loading_message = 2131492925;
        public static int loading_title = 2131492926;
        public static int mode_subline = 2131492927;
        public static int mode_title = 2131492928;
        public static int next_slide = 2131492929;
        public static int recover_now = 2131492930;
        public static int refresh_core = 2131492931;
        public static int reset_player = 2131492932;
        public static int restart_playback = 2131492933;
        public static int return_to_player = 2131492934;
        public static int run_health_check = 2131492935;
        public static int send_reports = 2131492936;
        public static int service_menu = 2131492937;
        public static int set_box_mode = 2131492938;
        public static int set_smart_mode = 2131492939;
        public static int smart_tv_mode = 2131492940;
        public static int smart_tv_mode_detail = 2131492941;
        public static int wtv_box_mode = 2131492943;
        public static int wtv_box_mode_detail = 2131492944;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_WelcomeTV = 2131558437;

        private style() {
        }
    }

    public static final class xml {
        public static int wtv_device_admin = 2131689472;

        private xml() {
        }
    }
}
