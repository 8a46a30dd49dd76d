package site.symelin.offerpilot;

/** BuildConfig provides build time constants for the generated Android APK. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "site.symelin.offerpilot";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.5";
  public static final int VERSION_CODE = 9;
  public static final String OFFERPILOT_ORIGIN = "https://origin.example";
}
