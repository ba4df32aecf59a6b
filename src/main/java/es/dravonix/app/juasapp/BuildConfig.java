package es.dravonix.app.juasapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "es.dravonix.app.juasapp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "juasappfaandroid";
  public static final int VERSION_CODE = 273;
  public static final String VERSION_NAME = "1.5.280725.273";
}
