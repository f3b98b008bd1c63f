package de.brilaro.plantiety;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.brilaro.plantiety";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.05";
  @Deprecated
  public static final String PACKAGE_NAME = "de.brilaro.plantiety";
}
