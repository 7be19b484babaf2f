package com.dranedor.shoreleave;

/** Compile-time constants for the Android build. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dranedor.shoreleave";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 30;
    public static final String VERSION_NAME = "1.0";
}
