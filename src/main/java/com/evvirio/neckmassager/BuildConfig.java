package com.evvirio.neckmassager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvirio.neckmassager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smtaly";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.2.22";
  public static final String BLUE_PREFIX_FROM = "APEX";
  public static final String BLUE_PREFIX_TO = "APEX";
}
