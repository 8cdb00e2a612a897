package com.ralterix.animalrevoltbattlesimulator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralterix.animalrevoltbattlesimulator";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 4001008;
  public static final String VERSION_NAME = "4.1.7";
}
