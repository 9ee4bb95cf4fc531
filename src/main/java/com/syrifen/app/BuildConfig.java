package com.syrifen.app;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.syrifen.app";
    public static final String BUILD_TYPE = "optimized";
    public static final int VERSION_CODE = 13;
    public static final String VERSION_NAME = "1.5.3-guided-setup";
}
