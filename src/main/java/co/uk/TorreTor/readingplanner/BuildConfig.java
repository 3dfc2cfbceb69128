package co.uk.TorreTor.readingplanner;

public final class BuildConfig {

    public static final String APPLICATION_ID = "co.uk.TorreTor.readingplanner";

    public static final String BUILD_TYPE = "release";

    public static final boolean DEBUG = false;

    public static final int VERSION_CODE = 61;

    public static final String VERSION_NAME = "1.6.9";
}
