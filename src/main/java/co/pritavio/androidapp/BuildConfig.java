package co.pritavio.androidapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "co.pritavio.androidapp.diopitt";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "diopitt";
  public static final int VERSION_CODE = 506;
  public static final String VERSION_NAME = "5.0.6";
}
