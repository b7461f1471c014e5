package app.welcometv.player;

public final class BuildConfig {
    public static final String APPLICATION_ID = "app.welcometv.player";
    public static final String BUILD_TYPE = "pilot";
    public static final String CORE_BASE_URL = "https://core.example";
    public static final boolean DEBUG = false;
    public static final String REPORTER_API_TOKEN = "REPORTER_API_TOKEN_PLACEHOLDER";
    public static final String REPORTER_BASE_URL = "https://reporter.example";
    public static final int VERSION_CODE = 16;
    public static final String VERSION_NAME = "1.0.0-rc1";
    public static final boolean WTV_BOX_MODE_AVAILABLE = true;
    public static final String WTV_BUILD_CHANNEL = "pilot";
    public static final String WTV_BUILD_LABEL = "android-v1.0.0-rc1-pilot";
    public static final boolean WTV_RELEASE_SIGNED = true;
    public static final boolean WTV_SERVICE_ACTIONS = true;
    public static final boolean WTV_SERVICE_MENU_ENABLED = true;
}
