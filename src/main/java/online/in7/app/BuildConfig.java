package online.in7.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "online.in7.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.1";
    public static final int VERSION_CODE = 2;
    public static final String SITE_URL = "https://forum.example/";
}
