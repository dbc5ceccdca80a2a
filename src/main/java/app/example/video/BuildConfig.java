package app.example.video;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "app.example.video";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12;
    public static final String VERSION_NAME = "1.4.5";
    public static final String API_BASE_URL = "https://api.video-service.example";
    public static final String MOBILE_API_SECRET = "YOUR_MOBILE_API_SECRET";
}
