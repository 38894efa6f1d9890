package net.talvebex.codexRelayAndroid;

/** Generated build metadata. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.talvebex.codexRelayAndroid";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "0.3.0-preview.5";
}
