package kr.ai.jdo.wordchain;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";
    public static final boolean REAL_ADS = false;
    public static final String VERSION_NAME = "v21";
    public static final int VERSION_CODE = 21;
    public static final String APPLICATION_ID = "kr.ai.jdo.wordchain";
    public static final String AD_HINT               = "ca-app-pub-3940256099942544/5224354917";
    public static final String AD_CONTINUE           = "ca-app-pub-3940256099942544/5224354917";
    public static final String AD_INTER              = "ca-app-pub-3940256099942544/1033173712";
}
