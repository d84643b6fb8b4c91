package com.jallador.phone;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.jallador.phone";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "0.3.1";
  public static final String GOOGLE_WEB_CLIENT_ID = "";
}
