package com.velsanex;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.velsanex";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 27;
    public static final String VERSION_NAME = "1.26";
    public static final String DEFAULT_SERVER_HOST = "relay.example";
    public static final String DEFAULT_ROOM_CODE = "";
}
