package com.example;

public final class BuildConfig {
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.0.23-beta";
  public static final String APP_ORIGIN = "https://beta.app.example";
  public static final String APPLICATION_ID = "com.dentigo.app.beta";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String GEMINI_API_KEY = "MY_GEMINI_API_KEY";

  public static final String FLAVOR = "beta";
}
