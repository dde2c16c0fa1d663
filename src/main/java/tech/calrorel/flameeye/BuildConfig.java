package tech.calrorel.flameeye;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "tech.calrorel.flameeye";
    public static final String BUILD_TYPE = "release";
    public static final String UTSVersion = "41433041413331";
    public static final String OAK = "YOUR_OAK_KEY";
    public static final String VERSION_NAME = "1.7.0184";
    public static final int VERSION_CODE = 184;
}
