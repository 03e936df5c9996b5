package ir.torravel.prestashop;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.piramoo.v3";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String VERSION_NAME = "2.3.8-5";
    public static final int VERSION_CODE = 27;
}
