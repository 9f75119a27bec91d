package co.pritavio.androidcore;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "co.pritavio.androidcore";
  public static final String BUILD_TYPE = "release";

  public static final String GUEST_LOGIN_PASSWORD = "GUEST_LOGIN_PASSWORD_PLACEHOLDER";
}
