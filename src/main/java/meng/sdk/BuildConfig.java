package meng.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "meng.sdk";
  public static final String APP_ID_PREFIX = "com.upnetvpn.gp:";
  public static final String BUILD_TYPE = "release";
}
